/*
 * Map item overlay that passes item taps and long presses on to a listener. When a long press hits
 * no item, it turns the press position into a latitude and longitude and reports that point as a
 * long tap on the map.
 */
package ru.zenrenix.www.view.tmnavigator.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import ru.zenrenix.www.interfaces.IOsmMapListener;

public class MyOsmOverlay extends ItemizedIconOverlay<OverlayItem> 
{
	private IOsmMapListener mMapListener;

	public MyOsmOverlay(List<OverlayItem> pList, 
						Drawable pDrawable,
						final IOsmMapListener mapListener, 
						Context pContext) 
	{
		// The resource proxy passed to super is osmdroid's own class, not the one in this package.
		super(pList, 
			  pDrawable, 
			  new OnItemGestureListener<OverlayItem>(){
								        @Override
								        public boolean onItemLongPress(int i, OverlayItem item)
								        {
								            return mapListener != null && mapListener.onItemLongPress(i, item);
        
								        }
								
								        @Override
								        public boolean onItemSingleTapUp(int i, OverlayItem item)
								        {
								            return mapListener != null && mapListener.onItemSingleTapUp(i, item);
								        }

							        }, 
							        new org.osmdroid.util.ResourceProxyImpl(pContext));
		mMapListener = mapListener;
		setEnabled(true);
	}

	@Override
	public boolean onLongPress(final MotionEvent e, final MapView mapView)
	{       
	    // Item handling in super runs first; only a press it leaves unhandled falls through to the
	    // map listener, and the event is then reported as handled.
	    boolean handled = super.onLongPress(e, mapView);
	    if(!handled && mMapListener != null)
	    {
	        // The pixel position is converted through the map's current projection.
	        IGeoPoint pt = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
	        mMapListener.onLongTap(new GeoPoint(pt.getLatitude(), pt.getLongitude()));
	        return true;
	    }
	    else
	        return handled;
	}
}
