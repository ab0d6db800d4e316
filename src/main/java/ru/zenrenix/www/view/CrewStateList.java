/*
 * Builds a grid of SimpleButtons, one per CrewState, inside a vertical LinearLayout that this row
 * holds. The grid has 2 columns at 0 or 180 degree rotation and 3 at 90 or 270. setList stores the
 * items and the listener and then rebuilds. update creates the container on first use and clears
 * it through startAdding. It then adds buttons row by row and pads the last row with invisible
 * placeholder buttons. Each button carries its CrewState as its tag, which the shared click
 * listener can read.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableRow;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.CrewState;

public class CrewStateList extends TableRow {
    private LinearLayout linearLayout;
    private TableRow currentRow = null;
    private int colCount = 2;   //set in setDisplayParams()
    private int btnCount = 0;
    private ArrayList<CrewState> items = null;
    private View.OnClickListener onClickListener = null;

    public CrewStateList(Context context) {
        super(context);
    }

    public CrewStateList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setList(ArrayList<CrewState> items, View.OnClickListener ocl) {
        onClickListener = ocl;
        this.items = items;
        update();
    }

    private LayoutParams getTableRowLayoutParams() {
        TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        return lp;
    }

    private TableRow.LayoutParams getButtonLayoutParams() {
        TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.weight = 1.0f;
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, getContext().getResources().getDisplayMetrics());
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        lp.topMargin = margin;
        return lp;
    }

    /**
     * Rotation is read only here, and update calls create only when linearLayout is null. After
     * rotation, the column count changes only if create is called again.
     */
    public void create() {
        setDisplayParams();
        removeAllViews();
        linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams lp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(linearLayout, lp);
    }

    private void setDisplayParams() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = 0;
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            rotation = display.getRotation();
        }
        switch (rotation) {
            case Surface.ROTATION_0: // This is display orientation
            case Surface.ROTATION_180:
                colCount = 2;
                break;
            case Surface.ROTATION_270:
            case Surface.ROTATION_90:
                colCount = 3;
                break;
            default:
                colCount = 2;
                break;
        }
    }


    private void update() {
        if (items == null) {
            return;
        }

        if (linearLayout == null) {
            create();
        }

        startAdding();

        for (CrewState item : items) {
            SimpleButton smb = createButton(item);
            // Each button copies this view's enabled state at the time of the update.
            smb.setEnabled(isEnabled());
            addButton(smb);
        }

        finishAdding();
    }

    private void startAdding() {
        // The container's first child is an empty TableRow with weight 10, added before any button
        // row.
        TableRow firstRow = new TableRow(getContext());
        TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.weight = 10.0f;
        linearLayout.removeAllViews();
        linearLayout.addView(firstRow, lp);
        currentRow = null;
        btnCount = 0;
    }

    private void finishAdding() {
        // Returns when btnCount is a multiple of colCount, which includes an empty list.
        if ((btnCount % colCount == 0) || (btnCount % colCount) == 0) {
            return;
        }
        // For example, 5 items in 3 columns gives 5 % 3 = 2, so 3 - 2 = 1 invisible placeholder.
        int addCount = colCount - btnCount % colCount;
        int i;
        for (i = 0; i < addCount; i++) {
            SimpleButton smb = createButton(null);
            smb.setVisibility(INVISIBLE);
            addButton(smb);
        }
    }

    private void addButton(SimpleButton smb) {
        // Starts a new row for the first button and for every button at a multiple of colCount.
        if ((btnCount == 0) || (btnCount % colCount == 0)) {
            addRow();
        }
        currentRow.addView(smb, getButtonLayoutParams());
        btnCount++;
    }

    private void addRow() {
        currentRow = new TableRow(getContext());
        linearLayout.addView(currentRow, getTableRowLayoutParams());
    }

    private SimpleButton createButton(CrewState item) {
        // A null item gives a placeholder with empty text and a null tag.
        SimpleButton btn = new SimpleButton(getContext(), null, R.attr.shape_button);
        btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sel_rounding_button_green));
        btn.setTag(item);
        btn.setText(item != null ? item.name : "");
        if (onClickListener != null) {
            btn.setOnClickListener(onClickListener);
        }
        return btn;
    }
}
