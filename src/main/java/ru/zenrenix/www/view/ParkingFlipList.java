/*
 * Lays out a list of parking buttons as a grid split into swipeable pages inside a ViewFlipper,
 * with a page counter below it. Setting the list or the current item id calls update, which builds
 * the view tree on first use through create and then rebuilds every page. In that rebuild,
 * startAdding replaces the flipper, addButton fills pages row by row, and finishAdding pads the
 * last page, returns to the page shown before and adds the counter. Horizontal flings, caught by
 * one shared GestureDetector, move between pages.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.utils.Logger;

public class ParkingFlipList extends TableRow
{
    private ViewFlipper viewFlipper = null;
    private GestureDetector gestureDetector = null;
    private LinearLayout currentPage = null;
    private TableRow currentRow = null;
    private LinearLayout linearLayout;
    /**
     * Each button compares this id with its item's id to decide whether it is drawn as current, so
     * until it is set, only an item whose id is -1 would match.
     */
    private int currentParkingItemId = -1;
    /**
     * Rows and columns per page, read from Preferences by screen rotation in setDisplayParams;
     * both are divisors in addButton and finishAdding, so they must be above zero.
     */
    private int rowCount = 1;
    private int colCount = 1;
    /**
     * Buttons added since startAdding, invisible padding buttons included; it decides where pages
     * and rows break.
     */
    private int btnCount = 0;
    private List<ParkingItem> items = null;
    private OnClickListener onClickListener = null;
    private TextView pageCounter;
    /**
     * Index of the page shown before a rebuild, so that finishAdding can return to it.
     */
    private int lastPage = 0;

    public ParkingFlipList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParkingFlipList(Context context) {
        super(context);
    }

    /**
     * The listener is stored before the list so that update attaches it to every new button; a
     * null listener leaves the buttons without one.
     */
    public void setParkingList(List<ParkingItem> _items, OnClickListener _onClickListener)
    {
        onClickListener = _onClickListener;
        setParkingList(_items);
    }

    private void setParkingList(List<ParkingItem> _items)
    {
        items = _items;
        update();
    }

    /**
     * Rebuilds all pages so the matching button is created with the current flag; does nothing
     * until a list has been set.
     */
    public void setCurrentParkingItemId( int _zoneId )
    {
        currentParkingItemId = _zoneId;
        update();
    }

    private LayoutParams getTableRowLayoutParams()
    {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.weight = 1;
        return params;
    }

    private LayoutParams geButtonLayoutParams()
    {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.weight = 1;
        // 3 dp converted to pixels, e.g. 6 px on a screen with density 2.0, used as the gap on
        // every side of a button.
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());
        params.leftMargin = px;
        params.rightMargin = px;
        params.bottomMargin = px;
        params.topMargin = px;
        return params;
    }

    /**
     * The grid size is read only here, so it reflects the orientation at the time create runs;
     * removeAllViews drops any earlier content of the row.
     */
    public void create()
    {
        setDisplayParams();
        removeAllViews();
        linearLayout = new LinearLayout( getContext() );
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(linearLayout, layoutParams);

        gestureDetector = new GestureDetector(new FlipGestureDetector());
        // Touches on the row itself go only to the gesture detector, and its result is returned as
        // the handled flag.
        this.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void update()
    {
        if (items == null)
            return;

        if ( linearLayout == null ) {
            create();
        }

        // Each update discards all pages and creates fresh buttons for the whole list instead of
        // changing the existing ones.
        startAdding();
        for ( ParkingItem item : items ) {
            ParkButton b = new ParkButton( getContext(), item, currentParkingItemId == item.id );
            if ( onClickListener != null )
                b.setOnClickListener( onClickListener );
            addButton( b );
        }
        finishAdding();
    }

    private void setDisplayParams()
    {
        int orientation = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Rotations 0 and 180 use the portrait counts; 90 and 270 use the landscape counts.
        if ( orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180 ) //Portrait
        {
            rowCount = Preferences.getPortParkRows();
            colCount = Preferences.getPortParkCols();
        }
        else
        {
            rowCount = Preferences.getLandParkRows();
            colCount = Preferences.getLandParkCols();
        }
    }

    private void showNext()
    {
        // Does nothing on the last page, or before the first rebuild when there is no flipper yet.
        if (viewFlipper != null && (viewFlipper.getDisplayedChild() + 1) < viewFlipper.getChildCount())
        {
            viewFlipper.setInAnimation(getContext(), R.anim.slide_in_right);
            viewFlipper.setOutAnimation(getContext(), R.anim.slide_out_left);
            viewFlipper.showNext();
            updatePageCounter();
        }
    }

    private void showPrev()
    {
        if (viewFlipper != null && (viewFlipper.getDisplayedChild() - 1) >= 0)
        {
            viewFlipper.setInAnimation(getContext(), R.anim.slide_in_left);
            viewFlipper.setOutAnimation(getContext(), R.anim.slide_out_right);
            viewFlipper.showPrevious();
            updatePageCounter();
        }
    }

    private void addPage()
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
        currentPage = new LinearLayout(getContext());
        currentPage.setOrientation(LinearLayout.VERTICAL);
        viewFlipper.addView(currentPage, layoutParams);
    }

    private void addRow()
    {
        if (currentPage == null)
            return;

        currentRow = new TableRow(getContext());
        currentPage.addView(currentRow, getTableRowLayoutParams());
    }

    private void addButton(ParkButton btn)
    {
        // A page starts at every multiple of rowCount*colCount and a row at every multiple of
        // colCount; with 2 rows and 3 columns, buttons 0, 6 and 12 open pages and buttons 0, 3, 6
        // and 9 open rows.
        if (btnCount == 0 || btnCount % (rowCount * colCount) == 0)
            addPage();

        if (btnCount == 0 || btnCount % colCount == 0)
            addRow();

        // Touches on a button are also fed to the gesture detector, so a swipe that starts on a
        // button still flips pages; returning false lets the button handle its own press and
        // click.
        btn.setOnTouchListener( new View.OnTouchListener()
        {
            public boolean onTouch( View v, MotionEvent motionEvent)
            {
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        } );
        currentRow.addView(btn, geButtonLayoutParams());
        ++btnCount;
    }

    private void updatePageCounter()
    {
        if ( pageCounter == null )
            return;

        // With a single page the counter is hidden; otherwise it shows the page string followed
        // by, for example, 2/3 for the second of three pages.
        if( viewFlipper.getChildCount() > 1 ) {
            String info = getContext().getString(R.string.s_page) + (viewFlipper.getDisplayedChild() + 1) + "/" + viewFlipper.getChildCount();
            pageCounter.setText( info );
            pageCounter.setVisibility( View.VISIBLE );
        } else {
            pageCounter.setVisibility( View.GONE );
        }
    }

    private void startAdding()
    {
        // Remembered before the old flipper is replaced, because the new one starts at its first
        // page.
        if ( viewFlipper != null )
            lastPage = viewFlipper.getDisplayedChild();

        TableRow tableRow = new TableRow( getContext() );
        LayoutParams layoutParams = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
        // Weight 10 gives the flipper row nearly all the height and leaves the wrap-content page
        // counter at the bottom; the same params object serves both the flipper and its row.
        layoutParams.weight = 10;

        viewFlipper = new ViewFlipper(getContext());
        tableRow.addView(viewFlipper, layoutParams);

        linearLayout.removeAllViews();
        linearLayout.addView(tableRow, layoutParams);
        currentPage = null;
        currentRow = null;
        btnCount = 0;
    }

    private void finishAdding()
    {
        // Padding of the last page, e.g. with 2 rows, 3 columns and 7 buttons: mod is 1, so
        // rowDiff starts as 2 minus 0. Since 7 % 3 is 1, one row is only partly filled, so rowDiff
        // drops to 1 and 2 invisible buttons complete that row. One empty row is then added, so
        // the last page keeps the same cell size as full pages.
        int mod = btnCount % (rowCount*colCount);
        if(mod != 0) // Пустые кнопки
        {
            int rowDiff = rowCount - mod/colCount;
            mod = btnCount % colCount;
            if( mod != 0)
            {
                --rowDiff;
                mod = colCount - btnCount % colCount;
                for(int i = 0; i<mod; i++)
                {
                    ParkButton btn = new ParkButton(getContext());
                    btn.setVisibility(View.INVISIBLE);
                    addButton(btn);
                }
            }
            for(int i = 0; i<rowDiff; i++)
                addRow();
        }

        // Steps forward without animations until the remembered page or the last page is reached;
        // if the list now has fewer pages, the last one is shown.
        while ( (viewFlipper.getDisplayedChild()) < (viewFlipper.getChildCount()-1) &&  lastPage != viewFlipper.getDisplayedChild() )
            viewFlipper.showNext();

        // A new counter is made on each rebuild, since startAdding removed the old one along with
        // the other children of the container.
        pageCounter = new TextView(getContext());
        linearLayout.addView(pageCounter, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pageCounter.setGravity(Gravity.RIGHT);
        pageCounter.setPadding( pageCounter.getPaddingLeft(), pageCounter.getPaddingTop(), 5, pageCounter.getPaddingBottom() );
        updatePageCounter();
    }

    private class FlipGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Thresholds in pixels and pixels per second: a fling counts only if it travels more than
         * 120 px sideways at over 200 px/s and drifts no more than 250 px vertically.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        private static final int SWIPE_MAX_OFF_PATH = 250;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            try {
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // A finger moving left, e.g. from x 400 to x 250 (150 px), shows the next page;
                // moving right shows the previous one.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    showNext();
                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    showPrev();
                }
            }
            catch (Exception e)
            {
                // Any exception during the check is logged, and the fling is still reported as
                // unhandled.
                Logger.error(e);
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Claiming the down event keeps the detector receiving the rest of the gesture, which
            // it needs in order to detect a fling.
            return true;
        }
    }
}
