/*
 * Adds to SimpleButton only a way to recolour the button by state; the constructors pass straight
 * through, and the colouring itself is done by Utils.setButtonColor on this view.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

/**
 * A SimpleButton with an image over multi-line text and a colour that tells its state.
 */
public class ImgButton extends SimpleButton
{
    public ImgButton( Context context )
    {
        super(context);
    }

    public ImgButton( Context context, AttributeSet attrs )
    {
        super(context, attrs);
    }

    public ImgButton( Context context, AttributeSet attrs, int defStyle )
    {
        super(context, attrs, defStyle);
    }

    public void setButtonColor( Enums.ButtonColorEnum color )
    {
        Utils.setButtonColor(this, color);
    }
}
