/*
 * Shows a transparent popup with a text message, an optional action button and an optional
 * auto-close countdown. show() packs the text, the creation time and the delay into intent extras.
 * It also stores the click listener in a static field, which the button reads when it is clicked.
 * onResume() passes the extras to update(), which fills the views and starts a once-per-second
 * timer. The timer counts the delay down and then finishes the screen, and leaving the screen in
 * any other way turns the message into a toast.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.IOnClickListener;

public class MessageAct extends CommonAct {

    /**
     * Static, so every instance shares it and each successful show() call replaces it; the go
     * button calls whichever listener was stored last.
     */
    private static IOnClickListener onClickListener = null;

    private String textMessage;
    /**
     * Seconds left before auto-close; update() overwrites it from the delay extra.
     */
    private int timer = 5;

    private EverySecTimer everySecTimer = new EverySecTimer() {
        @Override
        public void onTick() {
            // The decrement comes before the test: from 5, ticks give 4, 3, 2, 1, 0, and only the
            // sixth tick reaches -1 and closes the screen.
            if (--timer < 0) {
                finish();
                // Stopping the timer keeps later ticks from calling finish() again.
                stop();
            }
        }
    };


    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.message_act);
        // The transparent window background lets the screen underneath show around the message
        // layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without extras there is nothing to show, so the screen closes at once.
        if ((getIntent() != null) &&
                (getIntent().getExtras() != null))
            update(getIntent().getExtras());
        else finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A pause that is not a finish, such as being covered by another screen, repeats the
        // message as a toast and closes the popup so it is not left behind.
        if (!isFinishing()) {
            Core.showToast(textMessage);
            finish();
        }

        // The timer is stopped on every pause so it does not keep ticking while the popup is
        // hidden.
        everySecTimer.stop();
    }


    private void update(final Bundle bundle) {
        textMessage = bundle.getString("text");
        setTextInTextView(R.id.tv_message_text, textMessage);

        setViewVisibility(R.id.btn_go, bundle.getBoolean("use_on_click", false));
        // The static listener is looked up at click time, so a later show() changes what this
        // button does.
        findViewById(R.id.btn_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (onClickListener != null) onClickListener.onClick();
            }
        });
        // Tapping anywhere on the main layout dismisses the popup.
        findViewById(R.id.mainLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        // A delay of 0 or a missing delay starts no countdown, so the popup stays until it is
        // tapped or paused.
        timer = bundle.getInt("delay", 0);
        if (timer > 0) {
            final long dateMs = bundle.getLong("time", 0);
            // If the popup appears later than its delay, it closes at once: created 7 s ago with a
            // delay of 5 gives 7000 > 5000. A time of 0 skips this check.
            if ((dateMs != 0) && (System.currentTimeMillis() - dateMs > timer * 1000))
                finish();
            else everySecTimer.start();
        }

    }

    public static boolean show(final Context ctx, final String text, final int timer, final IOnClickListener onClickListener) {
        try {
            Intent intent = new Intent(ctx, MessageAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("text", text);
            // A timer of 0 adds no time or delay extras, so update() reads a delay of 0 and starts
            // no countdown.
            if (timer != 0) {
                intent.putExtra("time", System.currentTimeMillis());
                intent.putExtra("delay", timer);
            }
            intent.putExtra("use_on_click", onClickListener != null);
            ctx.startActivity(intent);
            // The listener is stored only after startActivity succeeds; on
            // ActivityNotFoundException the previous one stays and false is returned.
            MessageAct.onClickListener = onClickListener;
            return true;
        } catch (ActivityNotFoundException ignored) {
        }
        return false;
    }
}
