/*
 * Tests push messages, which reach the app as the launcher intent's extras. A news push at startup
 * shows a notification and the news screen, whose button then logs in. A message push at startup
 * shows its text and then logs in to the parks. News pushed while the app runs opens each item,
 * and each notification reopens its own news.
 */
package ru.zenrenix.www.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewsAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages: they come as the launcher intent's extras. */
public class FCMManagerTest extends DriverTest {

	private Intent push(int newsId, String header, String body) {
		// FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
		// context; every extra is a string, the news id too.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("type", "driver_news").putExtra("news_id", "" + newsId).putExtra("version", "1")
				.putExtra("change_time", "2024-06-01T10:00:00Z").putExtra("header", header).putExtra("body", body);
	}

	private List<Notification> pushNotifications() {
		// Only notifications on the "push" channel are counted, so other notifications the app
		// shows do not disturb the counts.
		List<Notification> found = new ArrayList<>();
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if ("push".equals(notification.getChannelId()))
				found.add(notification);
		return found;
	}

	@Test
	public void aNewsPushStartingTheAppShowsTheNewsThenStartsTheApp() {
		// News is cleared so the pushed item is index 0.
		News.clearNews();
		storeAccount("101", "1234");
		app.startActivity(push(5, "Собрание", "Собрание водителей в <b>пятницу</b>"));
		follow(MainAct.class);
		waitFor(() -> pushNotifications().size() == 1);
		assertEquals("Собрание", shadowOf(pushNotifications().get(0)).getContentText().toString());
		NewsAct news = follow(NewsAct.class);
		// The body's HTML is shown as text, so the <b> tags drop out.
		assertEquals("Собрание водителей в пятницу", text(news, R.id.bodyTxt));
		assertEquals(5, News.getNews(0).id);
		// Opening the news marks it read.
		assertFalse(News.getNews(0).isNew);

		// Opened from a push at startup, the news screen offers the start-app button, and pressing
		// it leads to a successful login.
		assertTrue(shown(news, R.id.btn_start_app));
		news.findViewById(R.id.btn_start_app).performClick();
		waitFor(Core::getSuccessAuth);
	}

	@Test
	public void aMessagePushStartingTheAppShowsItThenLogsInAndShowsTheParks() {
		storeAccount("101", "1234");
		// The news intent is reused with its type changed to driver_message; the notification then
		// shows the text extra, not the header.
		app.startActivity(push(0, "Диспетчер", "").putExtra("type", "driver_message").putExtra("text", "Подъезжайте к вокзалу"));
		follow(MainAct.class);
		waitFor(() -> pushNotifications().size() == 1);
		assertEquals("Подъезжайте к вокзалу", shadowOf(pushNotifications().get(0)).getContentText().toString());
		waitFor(Core::getSuccessAuth);
		idle(1);
		MainActivity main = follow(MainActivity.class);
		waitFor(() -> screenText(main).contains("Вокзал"));
	}

	@Test
	public void newsPushedWhileRunningOpenAndEachNotificationKeepsItsOwnNews() {
		login("101", "1234");
		String[] headers = {"Первая", "Вторая"};
		for (int i = 0; i < headers.length; i++) {
			// Each push goes to the running main activity as a new intent; such news opens without
			// the start-app button.
			InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(Core.getMainActivity(), push(10 + i, headers[i], "Текст: " + headers[i]));
			leaveAndReturn(Core.getMainActivity());
			int count = i + 1;
			waitFor(() -> pushNotifications().size() == count);
			NewsAct news = follow(NewsAct.class);
			assertEquals("Текст: " + headers[i], text(news, R.id.bodyTxt));
			assertFalse(shown(news, R.id.btn_start_app));
		}
		for (Notification notification : pushNotifications()) {
			// Each notification's saved intent carries the header of its own news, so the second
			// push did not overwrite the first one's intent.
			Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(shadowOf(notification).getContentText().toString(), opens.getStringExtra("header"));
		}
	}
}
