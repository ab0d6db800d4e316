/*
 * Exercises the release screen, where a free driver sets minutes until free, a map point or
 * address, or a park. The release is sent to the test server as driverRelease on account 101.
 * Tests change the server settings before opening the screen through Core.showDriverReleaseAct.
 * Results are read from Core.getDriverRelease and from the server. Back sends the release, and
 * routing and search answers come asynchronously, so waits wrap them.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.view.ParkButton;
import ru.zenrenix.www.view.tmnavigator.overlays.MyOsmOverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DriverReleaseTimeActTest extends MapTest {

	/** What the taximeter's "free" button opens. */
	private DriverReleaseTimeAct openRelease() {
		Core.showDriverReleaseAct(loginAtStation("/routing/"));
		return follow(DriverReleaseTimeAct.class);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static Button preset(Activity activity, int i) {
		// Presets are tagged min0, min1 and so on in the popup panel, indexed like the server's
		// templates: with [7, 12, 25], min1 shows 12.
		return activity.findViewById(R.id.popupPanel).findViewWithTag("min" + i);
	}

	private static void back(Activity activity) {
		// Calls onKeyDown directly, so the activity's own back handling runs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The release as the server got it. */
	private JsonObject sentRelease() {
		// The release is written by an asynchronous request, so this waits for the field to
		// appear.
		waitFor(() -> server.find("accounts", "login", "101").has("driverRelease"));
		return server.find("accounts", "login", "101").getAsJsonObject("driverRelease");
	}

	private void park(Activity activity, int id) {
		// Picks the park button by its parking item's id, not by position.
		find(activity, v -> v instanceof ParkButton && ((ParkButton) v).getParkingItem().id == id).performClick();
	}

	@Test
	public void minutesFromPresetsAndStepsAreSentOnBackAndCountDownOnTheButton() {
		server.state().getAsJsonObject("serverSettings").add("driverReleaseMinutesTemplates", JsonParser.parseString("[7, 12, 25]"));
		DriverReleaseTimeAct release = openRelease();
		click(release, R.id.btn_time);
		assertTrue(shown(release, R.id.popupPanel));
		assertEquals("12", preset(release, 1).getText().toString());
		// Index 3 has no template, so its button is invisible and the second row of presets is
		// hidden.
		assertEquals(View.INVISIBLE, preset(release, 3).getVisibility());
		assertFalse(shown(release, R.id.minutes2Row));
		preset(release, 1).performClick();
		assertFalse(shown(release, R.id.popupPanel));
		click(release, R.id.btn_plus_five_minute);
		click(release, R.id.btn_plus_five_minute);
		click(release, R.id.btn_minus_five_minute);
		// 12 + 5 + 5 − 5 = 17.
		assertEquals("17", text(release, R.id.btn_time));
		click(release, R.id.clearBtn);
		assertEquals("", text(release, R.id.btn_time));
		// After clearing, one +5 gives 5 minutes, sent below as 300 seconds.
		click(release, R.id.btn_plus_five_minute);

		back(release);
		assertEquals(300, sentRelease().get("seconds").getAsInt());
		// The button counts down from 05:00, so a few seconds may already be gone: 04:5x is
		// accepted too.
		assertTrue(Core.getReleaseBtnText(), Core.getReleaseBtnText().matches("Свободен\n0(5:00|4:5\\d)"));
	}

	@Test
	public void parkModePicksAParkAndASecondTapUnsetsIt() {
		server.state().getAsJsonObject("serverSettings").addProperty("useDriverReleasePark", true);
		DriverReleaseTimeAct map = openRelease();
		// With park mode on, the change button reads as parks and opens a second instance of the
		// same screen.
		assertEquals("Стоянки", text(map, R.id.changeBtn));
		click(map, R.id.changeBtn);
		DriverReleaseTimeAct parks = follow(DriverReleaseTimeAct.class);
		park(parks, 2);
		assertEquals(2, Core.getDriverRelease().parkId);
		assertTrue(shown(parks, R.id.popupPanel));
		idle(1);
		// A second tap on the same park sets parkId back to 0.
		park(parks, 2);
		assertEquals(0, Core.getDriverRelease().parkId);
		idle(1);
		park(parks, 4);
		// Two backs are needed before the release with park 4 reaches the server.
		back(parks);
		back(parks);
		assertEquals(4, sentRelease().get("parkId").getAsInt());
	}

	@Test
	public void aLongTapOnTheMapGivesTheAddressAndTheTimeIsRoutedFromTheDriver() {
		DriverReleaseTimeAct release = openRelease();
		longPress(release, new GeoPoint(55.78, 37.60));
		MyOsmOverlay marker = overlay(release, MyOsmOverlay.class);
		// A long press places one marker whose title becomes the address found for that point.
		waitFor(() -> marker.size() == 1 && "ул. Ленина, 20".equals(marker.getItem(0).getTitle()));
		assertEquals("ул. Ленина, 20", text(release, R.id.addressEditText));
		assertTrue(shown(release, R.id.popupPanel));
		click(release, R.id.btn_calc_time);
		// 2.2 km at the stand-in's 30 km/h: 4.4 min
		waitFor(() -> "5".equals(text(release, R.id.btn_time)));
		// The drawn route has two points.
		assertEquals(2, overlay(release, PathOverlay.class).getNumberOfPoints());
	}

	@Test
	public void theTaximetersLongPressRoutesFromTheDriverAndSendsTheTime() {
		MainActivity main = loginAtStation("/routing/");
		// Sets the target point before calcTimeForDriverRelease, which routes from the driver and
		// sends the time: 2.2 km at 30 km/h is 4.4 min, rounded up to 5, which is 300 seconds.
		Core.getDriverRelease().setCoords(55.78, 37.60);
		assertTrue(Core.calcTimeForDriverRelease(main));
		assertEquals(300, sentRelease().get("seconds").getAsInt());
	}

	@Test
	public void addressSearchFindsNoneOneOrSeveralToChooseFrom() {
		DriverReleaseTimeAct release = openRelease();
		EditText address = release.findViewById(R.id.addressEditText);
		address.setText("Тверская");
		click(release, R.id.findBtn);
		// No match gives a toast and leaves the point unset.
		waitFor(() -> "Адрес не найден".equals(toastText()));

		address.setText("ленина");
		click(release, R.id.findBtn);
		// A single match sets the point at once, with no dialog.
		waitFor(() -> Math.abs(Core.getDriverRelease().routePoint.lat - 55.78) < 1e-5);
		assertEquals("ул. Ленина, 20", address.getText().toString());

		address.setText("Вокзальная");
		click(release, R.id.findBtn);
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Вокзальная пл., 1", dialog.getListView().getAdapter().getItem(0).toString());
		// Several matches open a list; choosing the second item sets its address and coordinates.
		shadowOf(dialog).clickOnItem(1);
		idle(1);
		assertEquals("Вокзальная пл., 3", address.getText().toString());
		assertEquals(55.7605, Core.getDriverRelease().routePoint.lat, 1e-5);
	}

	@Test
	public void addressSearchWithoutTheServiceIsSkipped() {
		DriverReleaseTimeAct release = openRelease();
		TMService service = Core.getTMService();
		Core.setTMService(null); // as when the service is lost
		try {
			((EditText) release.findViewById(R.id.addressEditText)).setText("ленина");
			click(release, R.id.findBtn);
			idle(1);
			// Without the service the search does nothing, so the point keeps empty coordinates;
			// finally restores the service for the rest of the run.
			assertTrue(Core.getDriverRelease().routePoint.isEmptyCoords());
		} finally {
			Core.setTMService(service);
		}
	}
}
