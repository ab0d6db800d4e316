/*
 * Stand-in for the ru.tinkoff.decoro input-mask library, which no registry serves: only the
 * members this app calls (the candidate's phone mask), written from those calls.
 */
package ru.tinkoff.decoro;

import ru.tinkoff.decoro.slots.Slot;

/**
 * A terminated mask: digits past the last slot are dropped.
 */
public class MaskImpl {
    private final Slot[] slots;

    private MaskImpl(Slot[] slots) {
        this.slots = slots;
    }

    public static MaskImpl createTerminated(Slot[] slots) {
        return new MaskImpl(slots);
    }

    /**
     * Puts the digits of text into the slots. A character standing where the mask has the same
     * fixed one is decoration, not input. Fixed characters are written only up to the last digit,
     * so an empty text stays empty and deleting a separator works.
     * Example with "+7 (___) ___-__-__": "9123" gives "+7 (912) 3".
     */
    public String format(CharSequence text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (i < slots.length && slots[i].isFixed() && slots[i].getValue() == c) {
                continue;
            }
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }

        StringBuilder result = new StringBuilder();
        int next = 0;
        for (Slot slot : slots) {
            if (next >= digits.length()) {
                break;
            }
            if (slot.isFixed()) {
                result.append(slot.getValue());
            } else {
                result.append(digits.charAt(next++));
            }
        }
        return result.toString();
    }
}
