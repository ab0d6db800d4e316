/*
 * Data holder for a priority offered for sale; toString gives the text that SellPriorityAdapter's
 * rows show.
 */
package ru.zenrenix.www.Storage.Priority;

import ru.zenrenix.www.utils.Utils;

/**
 * A priority the driver can buy.
 */
public class Priority {
    public int id = 0;
    public String name = "";
    public float cost = 0;

    /** The row text of the purchase list. */
    @Override
    public String toString() {
        return name + " — " + Utils.amnt2Str(cost);
    }
}
