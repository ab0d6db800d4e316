/*
 * Shows an order attribute as text by putting the attribute's shortName into a TextView. The three
 * constructors only pass their arguments on, so the view can be created in code or inflated from a
 * layout with its style.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.zenrenix.www.Storage.Attributes.Attribute;

/**
 * Badge with the short name of an order attribute; its look comes from the layout.
 */
public class AttributeView extends TextView {

    public AttributeView(Context context) {
        super(context);
    }

    public AttributeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AttributeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAttribute(Attribute attribute) {
        setText(attribute.shortName);
    }
}
