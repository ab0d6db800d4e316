/*
 * Receives osmdroid map touches: single taps and long presses on overlay items with their index,
 * and long taps at a map point.
 */
package ru.zenrenix.www.interfaces;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public interface IOsmMapListener {
	boolean onItemSingleTapUp(int index, OverlayItem item);
	boolean onItemLongPress(int index, OverlayItem item);
	void onLongTap(GeoPoint point);
}
