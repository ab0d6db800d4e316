/*
 * Checks the main screen after login and the quit paths. Covered are the status strip's crew
 * state, server icon and GPS tint, and that an uncaught error still reaches the default handler.
 * Also checked are the report of a banned package named in server settings, the unread-news badge,
 * and the quit dialogs. Server settings are changed before login, and pushes or a stop go through
 * the test server.
 */
package ru.zenrenix.www.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.service.TMService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.msg;

public class MainActivityTest extends DriverTest {

	private void assertTint(MainActivity main, int id, int colorRes) {
		// Compares the icon's filter with a new SRC_ATOP filter of the colour resource, relying on
		// PorterDuffColorFilter equality by colour and mode.
		assertEquals(new PorterDuffColorFilter(main.getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP),
				((ImageView) main.findViewById(id)).getColorFilter());
	}

	@Test
	public void statusStripShowsTheCrewStateTheServerAndTheGps() {
		MainActivity main = login("101", "1234");
		assertEquals("Свободен", text(main, R.id.currentCrewStateLabel));
		ImageView server = main.findViewById(R.id.icon_server);
		assertEquals(R.drawable.ic_connect, shadowOf(server.getDrawable()).getCreatedFromResId());
		// The GPS tint stays red until a location fix arrives.
		assertTint(main, R.id.icon_gps, R.color.red_main);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.75);
		fix.setLongitude(37.62);
		// A simulated GPS fix turns the tint green after one idle second.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle(1);
		assertTint(main, R.id.icon_gps, R.color.green_main);

		// this.server is the test server, while the local server is the icon view; stopping it
		// must switch the icon to not-connected and show the message.
		this.server.stop();
		waitFor(() -> shadowOf(server.getDrawable()).getCreatedFromResId() == R.drawable.ic_not_connect);
		assertTrue(screenText(main).contains("Нет подключения к серверу"));
	}

	@Test
	public void anUncaughtErrorAfterTheStartStillReachesTheSystemHandler() throws InterruptedException {
		List<Throwable> caught = new ArrayList<>();
		// Installed before login, so any handler the app sets at start must still pass errors on
		// to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> caught.add(e));
		login("101", "1234");
		Thread failing = new Thread(() -> {
			throw new IllegalStateException("сбой");
		});
		failing.start();
		failing.join();
		// Reset so later tests do not report into this list.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals("[java.lang.IllegalStateException: сбой]", caught.toString());
	}

	@Test
	public void bannedAppNamedByTheServerIsFoundAndReported() {
		PackageInfo bot = new PackageInfo();
		bot.packageName = "ru.bot.taxi";
		bot.applicationInfo = new ApplicationInfo();
		bot.applicationInfo.packageName = bot.packageName;
		bot.applicationInfo.nonLocalizedLabel = "Бот-такси";
		// The package is installed with a label and named in bannedAppList.packages before login,
		// so the check at start finds it and shows its label.
		shadowOf(app.getPackageManager()).installPackage(bot);
		server.state().getAsJsonObject("serverSettings").getAsJsonObject("bannedAppList").getAsJsonArray("packages").add(bot.packageName);

		login("101", "1234");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("запрещённое приложение: Бот-такси"));
	}

	@Test
	public void unreadNewsShowTheBadgeOfTheVerticalPanel() {
		MainActivity main = login("101", "1234");
		// Pushes a news list with one item, id 7 and version 1; an unread count of 1 means it was
		// stored.
		server.push("101", msg("news", "list", new Object[]{msg("", "id", 7, "version", 1, "header", "Новость")}));
		waitFor(() -> News.getUnreadCount() == 1);
		// The badge is shown after the screen comes back to the front.
		leaveAndReturn(main);
		ViewGroup panel = main.findViewById(R.id.nav_panel);
		View badge = null;
		// The badge is the child of the panel that is not a Button; if there were several, the
		// last would be taken.
		for (int i = 0; i < panel.getChildCount(); i++)
			if (!(panel.getChildAt(i) instanceof Button))
				badge = panel.getChildAt(i);
		assertEquals(View.VISIBLE, badge.getVisibility());
	}

	@Test
	public void backOnHomeAsksAndQuits() {
		MainActivity main = login("101", "1234");
		// The launcher activity is kept before back, so its finishing can be checked.
		MainAct launcher = (MainAct) Core.getMainActivity();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Выйти из программы?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertTrue(launcher.isFinishing());
		// Quitting also stops TMService.
		assertEquals(TMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void backOnTheParkScreenBeforeLoginAsksToQuit() {
		// Built directly, with no login.
		ParkListAct parks = Robolectric.buildActivity(ParkListAct.class).setup().get();
		for (int i = 0; i < 2; i++) // the first closes the menu
			parks.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Выйти из программы?", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
	}
}
