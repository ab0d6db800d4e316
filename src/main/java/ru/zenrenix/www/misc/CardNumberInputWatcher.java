package ru.zenrenix.www.misc;

import android.text.Editable;
import android.text.TextWatcher;

/** Keeps a card number as up to 16 digits in groups of four: "#### #### #### ####". */
public class CardNumberInputWatcher implements TextWatcher {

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
		for (int i = 0; i < s.length() && digits < 16; i++) {
			char c = s.charAt(i);
			if (!Character.isDigit(c)) continue;
			if (digits > 0 && digits % 4 == 0) text.append(' ');
			text.append(c);
			digits++;
		}
		// Formatted text is left as it is, so the replace below runs once per change.
		if (!text.toString().equals(s.toString()))
			s.replace(0, s.length(), text);
	}
}
