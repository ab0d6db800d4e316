/*
 * Reuses the card-number formatting with four digits in groups of two, e.g. "1225" becomes
 * "12/25".
 */
package ru.zenrenix.www.misc;

/** Keeps a card expiry date as "MM/YY": up to four digits, a slash after the month. */
public class CardDateInputWatcher extends CardNumberInputWatcher {

	public CardDateInputWatcher() {
		super(4, 2, '/');
	}
}
