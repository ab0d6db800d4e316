/*
 * Shows a check list over the caller's own ListItem list. show stores the list in the static
 * listActivity and starts the screen for a result, and onCreate copies each item's checked flag
 * onto its row, shifted by the caption header. Taps write the new state back into the same
 * objects, and the result is OK from the start, so the caller reads the flags even after the
 * screen is left with back.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * Список с отметками. Ticks are written straight into the items' checked flags, and the caller
 * reads them from listActivity in onActivityResult. A single-choice list closes on a tap.
 */
public class ListWithCheckBoxAct extends CommonAct {
    /**
     * The very list the caller passed to show; the adapter and the click handler change it in
     * place.
     */
    public static ArrayList<TMDriverClasses.ListItem> listActivity = new ArrayList<>();

    private boolean multi = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multi = getIntent().getBooleanExtra("multi", false);

        TextView caption = new TextView(this);
        // 12 dp in pixels, e.g. 36 px at density 3.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        caption.setPadding(padding, padding, padding, padding);
        caption.setGravity(Gravity.CENTER_VERTICAL);
        caption.setCompoundDrawablePadding(padding);
        caption.setCompoundDrawablesWithIntrinsicBounds(getIntent().getIntExtra("icon", 0), 0, 0, 0);
        caption.setText(getIntent().getStringExtra("caption"));

        final ListView listView = new ListView(this);
        // A header that can't be selected never takes a check, but it shifts every row position by
        // one.
        listView.addHeaderView(caption, null, false);
        listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, multi ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, listActivity));
        // Example: item 0 sits at list position 1, behind the header.
        for (int i = 0; i < listActivity.size(); i++)
            listView.setItemChecked(i + listView.getHeaderViewsCount(), listActivity.get(i).checked);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Back to the item index, e.g. position 3 gives item 2.
                int index = position - listView.getHeaderViewsCount();
                if (multi) {
                    // In multiple mode the ListView has already toggled the row before this
                    // listener runs, so its state is read back.
                    listActivity.get(index).checked = listView.isItemChecked(position);
                } else {
                    // Single choice: only the tapped item ends up checked and every other one is
                    // cleared.
                    for (int i = 0; i < listActivity.size(); i++)
                        listActivity.get(i).checked = i == index;
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        // OK even when the screen is left with back, so the caller always reads the flags.
        setResult(RESULT_OK);
        setContentView(listView);
    }

    public static void show(String caption, int iconRes, boolean multi, Activity owner,
                            ArrayList<TMDriverClasses.ListItem> items, int requestCode) {
        listActivity = items;
        Intent intent = new Intent(owner, ListWithCheckBoxAct.class);
        intent.putExtra("caption", caption);
        intent.putExtra("icon", iconRes);
        intent.putExtra("multi", multi);
        owner.startActivityForResult(intent, requestCode);
    }
}
