/*
 * Pops a panel of minute buttons up from the bottom and reports which value the user picked. Each
 * showOrHide call toggles it. On opening, it labels up to eight buttons tagged "min0" to "min7"
 * from the Orders minute templates, hides unused buttons and rows, wires each labelled button to
 * send its number, and plays the in animation. When it is already shown, the call plays the out
 * animation and hides it. The "at place" button sends 0, and every click goes to whatever
 * ResultListener is set at click time.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;

public class MinutePopupPanel extends LinearLayout {

    private ResultListener onClickListener;

    public MinutePopupPanel(Context context) {
        super(context);
    }

    public MinutePopupPanel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MinutePopupPanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init() {

    }

    public void setResultListener(ResultListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    /**
     * Hides at once with no animation, unlike the closing path of showOrHide.
     */
    public void hide()
    {
        this.setVisibility(GONE);
    }

    /**
     * The enable flag only matters when opening, and it affects only the "at place" button.
     */
    public void showOrHide(boolean enable)
    {
        boolean isVisible = getVisibility() == VISIBLE;

        if (!isVisible)
        {
            Button btnAtPlace = (Button) findViewById(R.id.btn_at_place);
            if (btnAtPlace != null) {
                btnAtPlace.setEnabled(enable);
                btnAtPlace.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onClickListener != null) {
                            onClickListener.onClick((byte) 0);
                        }
                    }
                });
            }

            // minute buttons are tagged "min0".."min7"
            for (int i = 0; i < 8; i++) {
                // A tag missing from the layout gives null, and every later step on that index is
                // skipped.
                final Button btn = (Button) this.findViewWithTag("min" + i);
                // With no templates the buttons keep the text from the layout. Otherwise buttons
                // past the template count are hidden, and a row whose first button (0 or 4) is
                // past it goes too. Buttons within the count show again with their row.
                if ((btn != null) && (Orders.getMinutesTemplatesSize() > 0)){
                    if (i < Orders.getMinutesTemplatesSize()) {
                        btn.setText(Orders.getMinutesTemplates(i));
                        btn.setVisibility(View.VISIBLE);
                        ((View) btn.getParent()).setVisibility(View.VISIBLE);
                    } else {
                        btn.setVisibility(View.INVISIBLE);
                        if (i == 0) {
                            this.findViewById(R.id.minutes1Row).setVisibility(View.GONE);
                        } else if (i == 4) {
                            this.findViewById(R.id.minutes2Row).setVisibility(View.GONE);
                        }
                    }
                }

                // Buttons with empty text get no click action. Labels are parsed with Byte.decode,
                // so a label must be an integer from -128 to 127: "15" sends 15.
                if ((btn != null) && (!btn.getText().equals(""))) {
                    btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onClickListener != null) {
                                onClickListener.onClick(Byte.decode((String) ((Button) v).getText()));
                            }
                        }
                    });
                } else if (btn != null){
                    btn.setOnClickListener(null);
                }
            }

            // If the animation fails it is only logged, and the visibility still changes below.
            try {
                startAnimation(Core.getInPopupBottomAnimation());
            } catch (Exception e) {
                Logger.error(e);
            }


        }  else {

            try {
                startAnimation(Core.getOutPopupBottomAnimation());
            } catch (Exception e) {
                Logger.error(e);
            }

        }

        // Uses the visibility read at the start of the call, so each call flips the panel.
        setVisibility(isVisible ? GONE : VISIBLE);
    }

    /**
     * Receives the chosen minute value, or 0 from the "at place" button.
     */
    public interface ResultListener {
        void onClick(byte value);
    }


}
