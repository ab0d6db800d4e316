/*
 * Reformats the field after every edit: it keeps only digits, up to the limit, and puts the
 * separator between groups, then replaces the text only if it changed. Subclasses choose other
 * limits through the protected constructor.
 */
package ru.zenrenix.www.misc;

import android.text.Editable;
import android.text.TextWatcher;

/** Keeps a card number as up to 16 digits in groups of four: "#### #### #### ####". */
public class CardNumberInputWatcher implements TextWatcher {
	private final int maxDigits;
	private final int groupSize;
	private final char separator;

	public CardNumberInputWatcher() {
		this(16, 4, ' ');
	}

	/** Up to maxDigits digits, the separator between groups of groupSize. */
	protected CardNumberInputWatcher(int maxDigits, int groupSize, char separator) {
		this.maxDigits = maxDigits;
		this.groupSize = groupSize;
		this.separator = separator;
	}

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
		// Digits past maxDigits are dropped, e.g. a seventeenth digit typed at the end disappears.
		for (int i = 0; i < s.length() && digits < maxDigits; i++) {
			char c = s.charAt(i);
			if (!Character.isDigit(c)) continue;
			// The separator goes only before a digit that starts a new group, never at the end:
			// "12345" becomes "1234 5".
			if (digits > 0 && digits % groupSize == 0) text.append(separator);
			text.append(c);
			digits++;
		}
		// Formatted text is left as it is, so the replace below runs once per change.
		if (!text.toString().equals(s.toString()))
			s.replace(0, s.length(), text);
	}
}
