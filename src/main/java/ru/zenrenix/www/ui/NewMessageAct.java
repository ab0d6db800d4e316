/*
 * Lets the user choose whom to write to: the dispatcher, all drivers, or an id typed into a text
 * field. setChatRow fills the two fixed rows. This activity is the one click listener for both
 * rows and the add button. onClick maps the clicked view to an opponent id, and openDialog opens
 * that conversation through DrvMessages and then closes this screen.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;

public class NewMessageAct extends CommonAct implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message);

        setChatRow(R.id.message_disp, R.string.opponent_name_disp, R.drawable.ic_disp);
        setChatRow(R.id.message_all, R.string.opponent_name_all, R.drawable.ic_all_driver);

        // The all-drivers row is shown only when the server settings allow messages to all
        // drivers.
        setViewVisibility(R.id.message_all, ServerSettings.isAllDriversMessages());

        findViewById(R.id.message_disp).setOnClickListener(this);
        findViewById(R.id.message_all).setOnClickListener(this);
        findViewById(R.id.simpleButtonAdd).setOnClickListener(this);
    }

    private String getOpponent() {
        return ((EditText) findViewById(R.id.edit_opponent)).getText().toString();
    }

    /**
     * Reuses the chat row layout but hides the info, time and badge views, so only the title and
     * icon remain.
     */
    private void setChatRow(final int viewId, final int titleId, final int imageResourceId) {
        final View v = findViewById(viewId);
        ((TextView) v.findViewById(R.id.tv_text)).setText(titleId);

        setViewVisibility(v.findViewById(R.id.tv_info), false);
        setViewVisibility(v.findViewById(R.id.tv_time), false);
        setViewVisibility(v.findViewById(R.id.badge_text), false);

        ((ImageView) v.findViewById(R.id.imageView)).setImageResource(imageResourceId);
    }


    @Override
    public void onClick(View v) {
        // "0" is the dispatcher and "*" is all drivers, the same ids MessageChainsAct uses for
        // those conversations.
        switch (v.getId()) {
            case R.id.simpleButtonAdd: {
                openDialog(getOpponent());
                break;
            }
            case R.id.message_disp: {
                openDialog("0");
                break;
            }
            case R.id.message_all: {
                openDialog("*");
                break;
            }
        }
    }

    private void openDialog(final String opponent) {
        // An empty typed id does nothing and the screen stays open; the text is not trimmed, so a
        // value of only spaces still passes.
        if (!TextUtils.isEmpty(opponent)) {
            DrvMessages.showPersonalMessages(this, opponent);
            // Finishing after opening the conversation keeps this picker out of the back stack.
            finish();
        }
    }

    public static boolean show(final Activity activity){
        return show(activity, NewMessageAct.class);
    }
}
