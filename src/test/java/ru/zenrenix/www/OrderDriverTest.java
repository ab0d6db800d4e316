/*
 * Base for the order tests. It logs driver 101 in, reaches the main screen's views, walks an
 * offered order through confirmation, answers dialogs and feeds GPS fixes. resetOrders runs before
 * and after every test, so Orders' static state left by one test does not leak into the next. Most
 * actions end with idle(1), so the looper runs what the click posted before the next step reads
 * the screen.
 */
package ru.zenrenix.www;

import android.Manifest;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.view.SimpleButton;
import standin.OrdersArea;

import static org.robolectric.Shadows.shadowOf;

/**
 * The helpers of the order tests: the driver logged in as 101, orders, cards, dialogs and GPS.
 * The app's classes are instrumented so that their System.currentTimeMillis() runs with the
 * looper's clock, which idle() moves on: the order countdowns and waiting go by it.
 */
@Config(instrumentedPackages = "ru.zenrenix.www")
public abstract class OrderDriverTest extends DriverTest {
	/**
	 * Set only by loginDriver; view(), click() and the order helpers dereference it, so they need
	 * loginDriver first.
	 */
	protected MainActivity main;

	/**
	 * Robolectric keeps the statics between tests while its clock starts again: Orders back to
	 * what a new process has, and its timers stopped.
	 */
	@Before
	@After
	public void resetOrders() throws ReflectiveOperationException {
		// Only non-final statics are touched, since final ones cannot be set; they are skipped
		// whole. Timers are stopped but stay in place, lists and sparse arrays are emptied in
		// place, and arrays are left as they are.
		for (Field field : Orders.class.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
				continue;
			field.setAccessible(true);
			Object value = field.get(null);
			if (value instanceof EverySecTimer)
				((EverySecTimer) value).stop();
			else if (value instanceof SparseArray)
				((SparseArray<?>) value).clear();
			else if (value instanceof ArrayList)
				((ArrayList<?>) value).clear();
			else if (field.getType() == boolean.class)
				field.set(null, field.getName().equals("enableRefuseAfterConfirm"));
			else if (field.getType().isPrimitive())
				field.set(null, 0);
			else if (!field.getType().isArray())
				field.set(null, null);
		}
	}

	protected void loginDriver() {
		// Granted before login, so the app starts already allowed fine location and gps() fixes
		// reach it.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main = login("101", "1234");
		idle(1);
	}

	protected JsonObject serverOrder(int id) {
		return server.find("orders", "id", String.valueOf(id));
	}

	protected static Enums.OrderState orderState() {
		return Core.getTaximeterData().getOrderState();
	}

	/** The view of the main screen, the first one with that id. */
	protected View view(int id) {
		// Null when the screen has no such view, which is why the waits check for null before
		// isShown().
		return main.findViewById(id);
	}

	protected void click(int id) {
		view(id).performClick();
		idle(1);
	}

	/** A long press, as the buttons that close an order take it. */
	protected void longClick(int id) {
		((SimpleButton) view(id)).doLongClick();
		idle(1);
	}

	/** A row of a list as the list shows it, with its buttons. */
	protected static View row(ListView list, int position) {
		// With a null convertView the adapter builds a fresh row for that position, so clicks on
		// its buttons run the adapter's own listeners.
		return list.getAdapter().getView(position, null, list);
	}

	/** The dispatcher offers an order and the driver confirms it with the card's fast button ("Я на месте"). */
	protected void confirmOffer(int orderId) {
		// The last argument is the countdown in seconds, as the test of the dropped offer shows
		// with 20.
		OrdersArea.offer(server, "101", orderId, 30);
		waitFor(() -> orderState() == Enums.OrderState.NewOrder && view(R.id.btn_fast) != null && view(R.id.btn_fast).isShown());
		click(R.id.btn_fast);
		// Either state passes, since the fast button may take the order straight to Inside.
		waitFor(() -> orderState() == Enums.OrderState.AtPlace || orderState() == Enums.OrderState.Inside);
	}

	/** The offered order taken at once, the client gets in: the taximeter or the hand-sum screen. */
	protected void clientInside(int orderId) {
		confirmOffer(orderId);
		// A second press of the same fast button moves AtPlace on to Inside.
		click(R.id.btn_fast);
		waitFor(() -> orderState() == Enums.OrderState.Inside);
		idle(1);
	}

	protected static AlertDialog dialog() {
		// The cast fails if the latest dialog is not an AlertDialog, for example a ProgressDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(1);
	}

	/** Picks an item of a dialog's list. */
	protected static void pick(AlertDialog dialog, int position) {
		ListView list = dialog.getListView();
		// The position also serves as the item id.
		list.performItemClick(row(list, position), position, position);
	}

	/** A GPS fix of the device. */
	protected void gps(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Both clocks are stamped from the current time, so the fix reads as fresh by wall time
		// and by elapsed time. simulateLocation then hands it to the app's location listeners.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
	}
}
