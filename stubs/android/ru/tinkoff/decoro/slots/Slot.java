/*
 * Stand-in for the ru.tinkoff.decoro input-mask library, which no registry serves: only the
 * members this app calls (the candidate's phone mask), written from those calls.
 */
package ru.tinkoff.decoro.slots;

/**
 * One place of a mask: a fixed character, or a place for one typed digit.
 */
public class Slot {
    private final Character fixed;

    private Slot(Character fixed) {
        this.fixed = fixed;
    }

    public static Slot digit() {
        return new Slot(null);
    }

    public static Slot fixed(char value) {
        return new Slot(value);
    }

    public boolean isFixed() {
        return fixed != null;
    }

    public char getValue() {
        return fixed != null ? fixed : 0;
    }
}
