/*
 * Checks the More tab and its profile tab for crew 101: the state list with its texts, then that
 * each profile row opens its screen, fragment, history request or exit question. The profile tab
 * is opened again before each tap, since the previous tap left it. Rows that open activities are
 * checked by follow with the expected class. Fragment rows are checked by a text their screen
 * shows, and the history row by a server handler that records the request.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.zenrenix.www.MenuTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.AboutApplicationAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;
import ru.zenrenix.www.ui.PriorityAct;
import ru.zenrenix.www.ui.ProfileAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuProfileFragmentTest extends MenuTest {

	@Test
	public void moreTabShowsStateAndProfile() {
		MainActivity main = login("101", "1234");
		openMore(main);
		String state = screenText(main);
		assertTrue(state, shown(main, R.id.crew_state_list) && state.contains("ЗАКОНЧИТЬ СМЕНУ") && state.contains("Только город"));
		openProfileTab(main);
		String profile = screenText(main);
		assertTrue(profile, profile.contains("Экипаж: 101") && profile.contains("Приоритет\n15") && profile.contains("Мои фильтры"));
	}

	@Test
	public void profileRowsOpenTheirScreens() {
		MainActivity main = login("101", "1234");
		openProfileTab(main);
		// The first shown tv_text view is the profile header row; the ProfileAct it opens must
		// show the driver's name.
		find(main, view -> view.getId() == R.id.tv_text && view.isShown()).performClick();
		assertTrue(text(follow(ProfileAct.class), R.id.tv_text).contains("Иванов Иван"));

		Object[][] rows = {{"Приоритет", PriorityAct.class}, {"Настройки", PreferencesAct.class}, {"О программе", AboutApplicationAct.class}};
		for (Object[] row : rows) {
			openProfileTab(main);
			tap(main, (String) row[0]);
			// The unchecked cast depends on the second column of rows always holding an Activity
			// class.
			follow((Class<? extends Activity>) row[1]);
		}
		// Each pair is a row's label and a text that only the fragment it opens shows.
		String[][] fragments = {{"Смена", "История смен"}, {"Мои фильтры", "ДОБАВИТЬ ФИЛЬТР"}, {"Мои распределения", "ДОБАВИТЬ РАЗДАЧУ"}};
		for (String[] row : fragments) {
			openProfileTab(main);
			tap(main, row[0]);
			assertTrue(row[0], screenText(main).contains(row[1]));
		}

		AtomicBoolean historyAsked = new AtomicBoolean();
		// The handler only records that the request arrived; the test waits for that flag instead
		// of a screen.
		server.on("ordersHistoryReq", (session, request) -> historyAsked.set(true));
		openProfileTab(main);
		tap(main, "История заказов");
		waitFor(historyAsked::get);

		openProfileTab(main);
		tap(main, "Выход");
		// The exit question is taken as the newest alert dialog, and its title is read through
		// Robolectric's shadow.
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Выйти из программы?", shadowOf(exit).getTitle().toString());
	}
}
