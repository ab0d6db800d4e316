/*
 * Shows a single line of text that is cut at the view's edge and fades out there instead of ending
 * in an ellipsis; all three constructors run the same setup after the superclass has read any XML
 * attributes.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A one-line label whose tail fades out when the text does not fit.
 */
public class EclipsingTextView extends AppCompatTextView
{
    public EclipsingTextView( Context context )
    {
        super(context);
        init();
    }

    public EclipsingTextView( Context context, AttributeSet attrs )
    {
        super(context, attrs);
        init();
    }

    public EclipsingTextView( Context context, AttributeSet attrs, int defStyle )
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        setSingleLine(true);
        // Null removes the ellipsis a single-line TextView would add, so the fading edge alone
        // marks the cut.
        setEllipsize(null);
        setHorizontalFadingEdgeEnabled(true);
    }
}
