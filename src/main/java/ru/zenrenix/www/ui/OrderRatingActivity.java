/*
 * The order comes through the static field set by show, because only the class goes into the
 * Intent. onCreate closes at once when that field is null; otherwise it fills OrderInfoView in
 * rating mode and ties the stars to the send button. onClick rounds the stars to a whole byte,
 * takes the review text and passes both, with the order id, to Orders before closing.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import ru.zenrenix.www.Order;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.view.OrderInfoView;

/**
 * Rating of the last finished order: its addresses and client, the stars and a review. Sent once,
 * then the screen closes.
 */
public class OrderRatingActivity extends CommonAct implements View.OnClickListener {
    /**
     * Kept after the screen closes; the next show replaces it.
     */
    private static Order order;

    public static void show(Activity activity, Order order) {
        OrderRatingActivity.order = order;
        activity.startActivity(new Intent(activity, OrderRatingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_rating);

        // Null when show was never called in this process, e.g. when the screen is restored in a
        // new process.
        if (order == null) {
            finish();
            return;
        }

        OrderInfoView infoView = (OrderInfoView) findViewById(R.id.order_info);
        infoView.setTypeInfo(OrderInfoView.RATING_INFO);
        infoView.setOrder(this, order);

        final View btnSend = findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        // A rating of at least one star must be chosen before it can be sent.
        ((RatingBar) findViewById(R.id.rating_bar)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                btnSend.setEnabled(rating >= 1);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // getRating is a float; Math.round rounds halves up, e.g. 3.5 gives 4, which then fits in
        // a byte.
        byte rating = (byte) Math.round(((RatingBar) findViewById(R.id.rating_bar)).getRating());
        // When no review was typed, the empty text is passed as it is.
        String reward = ((EditText) findViewById(R.id.et_reward)).getText().toString();
        Orders.setRatingForLastOrder(order.id, rating, reward);
        finish();
    }
}
