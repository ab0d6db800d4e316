/*
 * Shows one order from the order history, chosen by the index extra, with buttons to step to the
 * previous or next order. show() starts the screen or reorders an existing instance to the front.
 * The new intent then reaches onNewIntent, which stores it with setIntent so that update() reads
 * the new index. update() draws the order and sets the buttons, and it closes the screen when
 * there are no extras or no order at that index.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.view.OrderHistInfoView;

public class OrderHistAct extends CommonAct implements View.OnClickListener, UpdateListener{

    /**
     * Index of the order on screen, read again from the intent on every update().
     */
    private int index = 0;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        setContentView(R.layout.order_history);

        findViewById(R.id.btn_next_order).setOnClickListener(this);
        findViewById(R.id.btn_prev_order).setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        // From index 3, next asks for 4 and previous asks for 2.
        int delta = view.getId() == R.id.btn_next_order ? 1 : -1;
        // Opens the neighbouring order: REORDER_TO_FRONT hands it to this screen through
        // onNewIntent. The enabled state of the buttons keeps the index in range.
        Orders.showHistoryOrder(this, index + delta);
    }

    @Override
    protected void onResume() {
        super.onResume();
        update();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent() would keep returning the first intent and update() would
        // redraw the old order.
        setIntent(intent);
        update();
    }

    @Override
    public void update() {
        if ((getIntent() != null) &&
                (getIntent().getExtras() != null)) {
            // A missing index falls back to 0.
            index = getIntent().getExtras().getInt("index", 0);

            final OrderListItem item = Orders.getOrderByTypeAndIndex(Enums.OrderViewActEnum.OrderHistory, index);
            // The screen closes when no order exists at this index.
            if (item == null) finish();
            else {
                ((OrderHistInfoView)findViewById(R.id.order_info)).setOrder(this, item);
                // Orders decides whether a neighbouring order exists, and a disabled button blocks
                // stepping past either end.
                findViewById(R.id.btn_prev_order).setEnabled(Orders.canEnablePrevHistOrder(index));
                findViewById(R.id.btn_next_order).setEnabled(Orders.canEnableNextHistOrder(index));
            }
        } else finish();
    }

    public  static boolean show(final Context context, int index){
        try {
            Intent intent = new Intent(context, OrderHistAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("index", index);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
        }
        return false;
    }
}
