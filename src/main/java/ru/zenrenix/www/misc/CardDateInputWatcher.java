package ru.zenrenix.www.misc;

import android.text.Editable;
import android.text.TextWatcher;

/** Keeps a card expiry date as "MM/YY": up to four digits, a slash after the month. */
public class CardDateInputWatcher implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		StringBuilder text = new StringBuilder();
		int digits = 0;
		for (int i = 0; i < s.length() && digits < 4; i++) {
			char c = s.charAt(i);
			if (!Character.isDigit(c)) continue;
			if (digits == 2) text.append('/');
			text.append(c);
			digits++;
		}
		// Formatted text is left as it is, so the replace below runs once per change.
		if (!text.toString().equals(s.toString()))
			s.replace(0, s.length(), text);
	}
}
