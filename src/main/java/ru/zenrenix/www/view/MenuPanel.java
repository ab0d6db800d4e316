/*
 * Shows and hides a menu container through its visibility alone. Hiding uses GONE, so the panel
 * takes no layout space, and showOrHide flips between GONE and VISIBLE, so an INVISIBLE panel
 * counts as hidden and is shown by it.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The slide-out menu of a screen: its buttons are its children in the layout.
 */
public class MenuPanel extends LinearLayout
{
    public MenuPanel( Context context )
    {
        super(context);
    }

    public MenuPanel( Context context, AttributeSet attrs )
    {
        super(context, attrs);
    }

    public boolean isShow()
    {
        return getVisibility() == View.VISIBLE;
    }

    public void hide()
    {
        setVisibility(View.GONE);
    }

    public void showOrHide()
    {
        setVisibility(isShow() ? View.GONE : View.VISIBLE);
    }
}
