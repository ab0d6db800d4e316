/*
 * Driver 102's shift history lists a finished day shift and a bought night shift. A long press on
 * the visible button sells the bought one back: it leaves the list, the balance becomes 450, and
 * home shows no shift.
 */
package ru.zenrenix.www.ui;

import org.junit.Test;

import ru.zenrenix.www.MenuTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.view.SimpleButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShiftHistActTest extends MenuTest {

	@Test
	public void historyListsTheShiftsAndASellableOneIsSoldBack() {
		MainActivity main = login("102", "5678");
		openProfileTab(main);
		tap(main, "Смена");
		tap(main, "История смен");
		ShiftHistAct hist = followAnswer(ShiftHistAct.class);
		idle(1);
		String screen = screenText(hist);
		assertTrue(screen, screen.contains("Завершена\nДневная") && screen.contains("Куплена\nНочная"));

		((SimpleButton) find(hist, view -> view.getId() == R.id.button && view.isShown())).doLongClick();
		waitFor(() -> !screenText(hist).contains("Ночная"));
		assertEquals(450.0, server.find("accounts", "login", "102").get("balance").getAsDouble(), 0);
		assertEquals("Смен нет", text(main, R.id.tv_text));
	}
}
