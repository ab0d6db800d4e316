/*
 * Checks the login screen against the test server: a wrong password, an empty required field, and
 * missing server settings. typeAndOk launches the app, follows to the login activity, fills both
 * fields and presses OK. Outcomes are read from toasts, Core's state and Preferences.
 */
package ru.zenrenix.www.ui;

import android.widget.EditText;

import org.junit.Test;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen and the connection settings it needs. */
public class AuthorizationActTest extends DriverTest {

	/**
	 * Returns right after the click; each caller waits for any network answer itself.
	 */
	private AuthorizationAct typeAndOk(String login, String password) {
		launch();
		AuthorizationAct auth = follow(AuthorizationAct.class);
		((EditText) auth.findViewById(R.id.editId)).setText(login);
		((EditText) auth.findViewById(R.id.editPassword)).setText(password);
		auth.findViewById(R.id.btnOk).performClick();
		return auth;
	}

	@Test
	public void wrongPasswordShowsTheAuthErrorAndTheLoginScreenAgain() {
		typeAndOk("101", "9999");
		// The rejection comes back over the network, so the test waits for the toast; then the
		// login screen must be started again.
		waitFor(() -> "неверный логин или пароль".equals(toastText()));
		follow(AuthorizationAct.class);
		assertFalse(Core.getSuccessAuth());
		assertFalse(Network.getInstance().isConnectionServer());
	}

	@Test
	public void emptyRequiredFieldWarnsAndSendsNothing() {
		typeAndOk("101", "");
		idle(2);
		assertEquals("Заполните все поля", toastText());
		// An empty password stops the attempt before the service is created, and no login is
		// saved.
		assertNull(Core.getTMService());
		assertEquals("", Preferences.getLogin());
	}

	@Test
	public void emptyConnectionSettingsPromptForThem() {
		// With no server host and no login required before start, the app goes on to the main
		// screen, which then opens the message prompt.
		Preferences.setValue(Preferences.SERVER_HOST, "");
		Preferences.setValue(Preferences.AUTH_BEFORE_START, false);
		launch();
		waitFor(() -> Core.getTMService() != null);
		idle(1);
		follow(MainActivity.class);
		MessageAct message = follow(MessageAct.class);
		assertEquals("Заполните данные для подключения к серверу", text(message, R.id.tv_message_text));
		// The prompt's button opens the settings with the host field focused.
		message.findViewById(R.id.btn_go).performClick();
		PreferencesAct preferences = follow(PreferencesAct.class);
		assertTrue(preferences.findViewById(R.id.serverHost).hasFocus());
	}
}
