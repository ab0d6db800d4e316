/*
 * Shows either a colored button or a plain line of text, never both. setButton and setText only
 * store values; update() applies them, choosing button mode when a click listener is stored and
 * text mode when it is null. update() runs from onViewCreated, so values stored before the view is
 * created appear with it, while values stored later appear only when update() is called again.
 */
package ru.zenrenix.www.ui.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.view.SimpleButton;

public class OneButtonFragment extends CommonFragment implements UpdateListener {
    /**
     * A null listener is what selects text mode in update().
     */
    private View.OnClickListener onClickListener = null;
    /**
     * With these defaults update() shows an empty text line and hides the button.
     */
    private String viewText = "";
    /**
     * Holds a color resource id, resolved with getResources().getColor in update(); 0 while in
     * text mode.
     */
    private int color = 0;
    private SimpleButton button;
    private TextView text;

    public void setButton(String viewText, int color, View.OnClickListener onClickListener) {
        this.viewText = viewText;
        this.color = color;
        this.onClickListener = onClickListener;
    }

    /**
     * Clearing the color and listener makes the next update() pick text mode.
     */
    public void setText(String viewText) {
        this.viewText = viewText;
        this.color = 0;
        this.onClickListener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_one_button, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
         // update() uses these two views, so it must not run before this binding.
         button  = view.findViewById(R.id.button);
         text  = view.findViewById(R.id.tv_text);

        // Applies the values stored by setButton or setText now that the views exist.
        update();
    }

    @Override
    public void update() {
        if (onClickListener != null) {
            // One space is added on each side, so "Go" is shown as " Go ".
            String showText = " " + this.viewText + " ";
            button.setText(showText);
            // mutate() gives this drawable its own state, so the color filter does not carry over
            // to other drawables loaded from the same resource.
            Drawable d = button.getBackground().mutate();
            // SRC blending fills the background with the chosen color, replacing its own pixels.
            d.setColorFilter(getResources().getColor(this.color), PorterDuff.Mode.SRC);
            button.setBackgroundDrawable(d);
            button.setOnClickListener(onClickListener);
            button.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        } else {
            text.setText(viewText);
            button.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
        }
    }
}
