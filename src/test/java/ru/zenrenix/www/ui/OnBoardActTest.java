/*
 * Checks what happens when the server settings require the on-board computer for the taximeter.
 * Login shows a prompt, and its positive button turns on OBD use and opens the on-board computer
 * screen, which reports the computer as not connected.
 */
package ru.zenrenix.www.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnBoardActTest extends DriverTest {

	@After
	public void resetDistDetermination() {
		// ServerSettings is static, so the distance settings loaded from this test's server would
		// otherwise carry into later tests.
		ServerSettings.distDetermination = new ServerSettings.DistDetermination();
	}

	@Test
	public void onBoardComputerNeededByTheTaximeterIsAskedForAndOpened() {
		// Sets useOnBoardForTaximeter in the server state before login, so it is in place when the
		// app logs in.
		server.state().getAsJsonObject("serverSettings").add("distDetermination", JsonParser.parseString("{\"useOnBoardForTaximeter\": true}"));
		login("101", "1234");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Таксометр считает путь по бортовому компьютеру: подключите его", shadowOf(dialog).getMessage().toString());
		// The positive button is what turns on OBD use and opens the on-board screen; idle(1) lets
		// that start.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		OnBoardAct onBoard = follow(OnBoardAct.class);
		assertTrue(Preferences.isUseOBD());
		assertEquals("Бортовой компьютер не подключен", text(onBoard, R.id.obdState));
	}
}
