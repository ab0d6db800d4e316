/*
 * Runs a cancellable alarm countdown: alarm starts this screen, resets a shared counter to 6 and
 * starts a single timer that is created once and reused. Each tick lowers the counter and
 * refreshes the visible screen through the static alarmAct reference; at 0 the alarm is sent over
 * Network, the screen closes and the timer stops. The declare button sends at once, while cancel
 * and close only stop the countdown.
 */
package ru.zenrenix.www.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.media.SoundWrapper;

public class AlarmAct extends CommonAct {

    /**
     * Set in onCreate and cleared in onPause when finishing, so the timer touches only a live
     * screen; it stays null if the activity never starts.
     */
    private static AlarmAct alarmAct;

    public static void setAlarmAct(AlarmAct alarmAct) {
        AlarmAct.alarmAct = alarmAct;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarm);

        // The window background is fully transparent.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setAlarmAct(this);
        update();

        findViewById(R.id.declareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarmCounter();
                Network.getInstance().sendAlarm();
                finish();
            }
        });

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarmCounter();
                finish();
            }
        });

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarmCounter();
                finish();
            }
        });

        SoundWrapper.getInstance().playAlert();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isFinishing())
            setAlarmAct(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed, so the countdown can only be left through the buttons.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void update() {
        String text = "" + alarmCounter;
        ((TextView) findViewById(R.id.timerText)).setText(text);
    }

    @Override
    protected void onStop() {
        // The alert sound is silenced once the screen is hidden, while the timer keeps counting.
        SoundWrapper.getInstance().stop();
        super.onStop();
    }

    private static int alarmCounter;
    private static EverySecTimer alarmTimer;

    public static void stopAlarmCounter() {
        if (alarmTimer != null)
            alarmTimer.stop();
    }

    public static void alarm(Context context) {

        if (context != null) {
            Intent alarm = new Intent(context, AlarmAct.class);
            alarm.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(alarm);
        }

        alarmCounter = 6;
        // The timer is built only on the first alarm and restarted on later ones, with the counter
        // reset to 6 each time.
        if (alarmTimer == null) {
            alarmTimer = new EverySecTimer() {
                @Override
                public void onTick() {
                    alarmCounter--;
                    // Starting from 6, the ticks show 5, 4, 3, 2 and 1, and the sixth tick reaches
                    // 0 and sends the alarm.
                    if (alarmCounter > 0) {
                        if (alarmAct != null)
                            alarmAct.update();
                    } else {
                        // countdown expired: send the alarm automatically
                        Network.getInstance().sendAlarm();
                        if (alarmAct != null)
                            alarmAct.finish();
                        stop();
                    }
                }
            };
        }
        alarmTimer.start();
    }
}
