/*
 * Base for the map screens' tests. It points the route service at the test server, simulates a GPS
 * fix at a fixed point, and drives long presses on osmdroid's MapView. Subclasses call
 * loginAtStation first. They then look up overlays with overlay and press a geographic point with
 * longPress, which turns the point into screen pixels through the map's projection. A Robolectric
 * shadow silences the zoom button enabling that MapView performs. stopAll restores the static
 * settings the release screens leave behind.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ZoomButtonsController;

import org.junit.After;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.TMDriverClasses;

import static org.robolectric.Shadows.shadowOf;

/** Base of the map screens' tests: the stand-in's route service, a GPS fix and the map's gestures. */
@Config(shadows = MapTest.ZoomButtons.class)
public abstract class MapTest extends DriverTest {
	/** Robolectric's zoom buttons have no controls, which osmdroid's MapView enables at each zoom. */
	@Implements(ZoomButtonsController.class)
	public static class ZoomButtons extends ShadowZoomButtonsController {
		@Implementation
		protected void setZoomInEnabled(boolean enabled) {
		}

		@Implementation
		protected void setZoomOutEnabled(boolean enabled) {
		}
	}

	/** Вокзальная пл., 1 of routing.json */
	static final GeoPoint STATION = new GeoPoint(55.76, 37.60);

	/** Robolectric keeps the app's statics between tests; the release screens save theirs as they close. */
	@After
	@Override
	public void stopAll() {
		super.stopAll();
		// Resets the driver release and the release settings to their defaults, so a later test in
		// the same process does not start with values this test's screens stored.
		Core.setDriverRelease(new TMDriverClasses.DriverRelease());
		ServerSettings.useDriverReleasePark = false;
		ServerSettings.driverReleaseMinutesTemplates = null;
	}

	/** Logs in as 101 with the route service at routePath of the stand-in and a GPS fix at the station. */
	protected MainActivity loginAtStation(String routePath) {
		// The route service URL is the test server's local HTTP port plus routePath, so the caller
		// picks which endpoint is hit, or one the server does not have.
		Preferences.setValue(Preferences.ROUTE_SERVICE_URL, "http://127.0.0.1:" + server.httpPort() + routePath);
		MainActivity main = login("101", "1234");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(STATION.getLatitude());
		fix.setLongitude(STATION.getLongitude());
		// A GPS provider fix at STATION is pushed through Robolectric's shadow LocationManager
		// after login. idle(1) gives it a moment to be handled before the caller continues.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle(1);
		return main;
	}

	/**
	 * Returns the first overlay of the activity's MapView that is an instance of cls, subclasses
	 * included. If there is none, the test fails with an AssertionError carrying the class's
	 * simple name.
	 */
	protected static <T extends Overlay> T overlay(Activity activity, Class<T> cls) {
		for (Overlay overlay : ((MapView) find(activity, v -> v instanceof MapView)).getOverlays())
			if (cls.isInstance(overlay))
				return cls.cast(overlay);
		throw new AssertionError(cls.getSimpleName());
	}

	/** The driver's finger held on the map just above the point (where a marker standing on it is drawn). */
	protected void longPress(Activity activity, GeoPoint point) {
		MapView map = (MapView) find(activity, v -> v instanceof MapView);
		// Projects the geographic point to the MapView's pixel coordinates; passing null lets the
		// projection allocate the Point.
		Point pixel = map.getProjection().toPixels(point, null);
		// drawn as the screen shows it: a marker is hit where it was last drawn
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		long down = SystemClock.uptimeMillis();
		// Down and up share one downTime and the same pixel, 5 pixels above the point. They go
		// straight to the MapView, and the idle(1) between them is the hold.
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pixel.x, pixel.y - 5, 0));
		idle(1);
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, pixel.x, pixel.y - 5, 0));
	}
}
