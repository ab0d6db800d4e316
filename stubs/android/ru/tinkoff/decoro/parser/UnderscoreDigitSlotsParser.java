/*
 * Stand-in for the ru.tinkoff.decoro input-mask library, which no registry serves: only the
 * members this app calls (the candidate's phone mask), written from those calls.
 */
package ru.tinkoff.decoro.parser;

import ru.tinkoff.decoro.slots.Slot;

/**
 * Reads a mask such as "+7 (___) ___-__-__": each underscore is a digit, any other character is
 * fixed.
 */
public class UnderscoreDigitSlotsParser {

    public Slot[] parseSlots(CharSequence format) {
        Slot[] slots = new Slot[format.length()];
        for (int i = 0; i < slots.length; i++) {
            char c = format.charAt(i);
            slots[i] = c == '_' ? Slot.digit() : Slot.fixed(c);
        }
        return slots;
    }
}
