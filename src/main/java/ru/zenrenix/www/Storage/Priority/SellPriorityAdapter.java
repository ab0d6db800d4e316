/*
 * Binds the priorities list to a stock one-line row layout; ArrayAdapter fills each row from the
 * item's toString.
 */
package ru.zenrenix.www.Storage.Priority;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of the priority purchase list: name and cost of each priority.
 */
public class SellPriorityAdapter extends ArrayAdapter<Priority> {

    public SellPriorityAdapter(Context context, Priorities priorities) {
        super(context, android.R.layout.simple_list_item_1, priorities);
    }
}
