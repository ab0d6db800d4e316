/*
 * Button that spaces a top drawable and its text vertically on first draw and lets one click
 * through per 500 ms across all instances. Long clicks run only through doLongClick, while an
 * optional animation view is started and stopped by the button's touch events.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SimpleButton extends AppCompatButton
{
    /**
     * Static, so the 500 ms interval is shared by every SimpleButton: a click at 1000 ms blocks
     * clicks on any of them until after 1500 ms.
     */
    private static long lastClickTime = 0;

    private AnimLongClickView animView;
    private boolean isAdjusted = false;
    /**
     * Set by doLongClick when a listener handled the long click; the next performClick is
     * swallowed and clears the flag.
     */
    private boolean isLongClicked = false;

    public SimpleButton( Context context )
    {
        super(context);
    }

    public SimpleButton( Context context, AttributeSet attrs ) {
        super(context, attrs);
    }

    public SimpleButton( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
    }

    private int[] getOffsetOnScreen()
    {
        int[] result = new int[2];
        this.getLocationInWindow(result);

        return result;
    }

    private int getMyPaddingTop(int canvasHeight)
    {
        // Index 1 of the compound drawables is the top one. With a canvas height of 120, an image
        // height of 48 and a text size of 24, the padding is (120 - 72) / 2 = 24; results under 8
        // keep the current top padding.
        Drawable img = this.getCompoundDrawables()[1];
        if( img != null )
        {
            float height = img.getBounds().height();
            height += this.getTextSize();
            int newPadding = (int) ((canvasHeight - height) / 2f);
            return newPadding < 8 ? this.getPaddingTop() : newPadding;
        }
        else return this.getPaddingTop();
    }

    public void setAnimView( View animView )
    {
        if( animView instanceof AnimLongClickView ) {
            this.animView = (AnimLongClickView) animView;
        }
    }

    @Override public boolean performClick()
    {
        if ( !isLongClicked && SystemClock.uptimeMillis() - lastClickTime > 500 ) {
            SimpleButton.lastClickTime = SystemClock.uptimeMillis();
            isLongClicked = false;

            return super.performClick();
        }

        isLongClicked = false;
        return false;
    }

    @Override protected void onDraw( Canvas canvas )
    {
        if( !isAdjusted )
            this.adjust( canvas );

        super.onDraw( canvas );
    }

    private void adjust( Canvas canvas )
    {
        // The flag is set first so that the redraw caused by the padding change does not adjust
        // again.
        isAdjusted = true;
        Rect rect = canvas.getClipBounds();
        int paddingMyTop = this.getMyPaddingTop( rect.height() );
        this.setPadding( this.getPaddingLeft(), paddingMyTop, this.getPaddingRight(), this.getPaddingBottom() );
    }

    @Override public boolean onTouchEvent( MotionEvent event )
    {
        // Down starts the animation on long-clickable buttons, moves leave it running, and any
        // other action such as up or cancel stops it. Super always receives the event, so normal
        // click handling continues.
        switch( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                if( this.isLongClickable() )
                    this.startAnimView( event );

                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                if( this.animView != null && this.isLongClickable() )
                    this.animView.cancel();
        }

        return super.onTouchEvent( event );
    }

    private void startAnimView( MotionEvent event )
    {
        if( this.animView == null || !this.isEnabled() )
            return;

        // Touch coordinates are relative to the button; adding its window location, e.g. (100,
        // 300) plus (20, 10), gives (120, 310) for the animation view.
        int[] offsetScreen = this.getOffsetOnScreen();
        int offsetX = offsetScreen[0];
        int offsetY = offsetScreen[1];
        this.animView.start( offsetX + event.getX(), offsetY + event.getY(), this );
    }

    /**
     * Returning false without calling super means the platform's own long-press detection runs no
     * long-click listeners; they run only through doLongClick.
     */
    @Override public boolean performLongClick()
    {
        return false;
    }

    public void doLongClick()
    {
        isLongClicked = super.performLongClick();
    }
}
