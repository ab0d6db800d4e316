package ru.zenrenix.www.Network;

import android.content.Intent;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.ui.MessageAct;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.msg;

/** The server's notices and its silence. */
public class NetworkTest extends DriverTest {

	@Test
	public void loginOfTheSameIdElsewhereShowsTheCollisionNotice() throws Exception {
		login("101", "1234");
		// A raw second client speaks the server's line protocol, one JSON message per line, for
		// the same login 101 while the app's own session is live. The server accepts it with code
		// 0, and the app, the first holder of the id, is expected to show the collision toast.
		try (Socket other = new Socket("127.0.0.1", server.tcpPort())) {
			Writer out = new OutputStreamWriter(other.getOutputStream(), StandardCharsets.UTF_8);
			out.write(msg("login", "login", "101", "password", "1234", "carId", "0") + "\n");
			out.flush();
			String answer = new BufferedReader(new InputStreamReader(other.getInputStream(), StandardCharsets.UTF_8)).readLine();
			assertTrue(answer, answer.contains("\"code\":0"));
			waitFor(() -> "Ваш позывной уже используется на другом устройстве".equals(toastText()));
		}
	}

	@Test
	public void authErrorIsShownOnceThoughTheAppLogsInAgain() {
		AtomicInteger logins = new AtomicInteger();
		// The one-element array lets the lambda reach the handler that server.on gives back, which
		// exists only after the lambda is built; each login is counted and then passed on to it.
		StandInServer.Handler[] login = new StandInServer.Handler[1];
		login[0] = server.on("login", (session, request) -> {
			logins.incrementAndGet();
			login[0].handle(session, request);
		});
		storeAccount("103", "0000");
		launch();
		// Waiting for a second login proves the app tried again after the error. idle(1) then lets
		// any further message screen start before the count.
		waitFor(() -> logins.get() == 2);
		idle(1);
		int messages = 0;
		// Drains every started activity, so a second MessageAct with the same text would make the
		// count 2 and fail.
		for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity())
			if (intent.getComponent().getClassName().equals(MessageAct.class.getName())) {
				assertEquals("Ошибка авторизации: вы уволены", intent.getStringExtra("text"));
				messages++;
			}
		assertEquals(1, messages);
		assertFalse(Core.getSuccessAuth());
	}

	@Test
	public void serverThatDoesNotAnswerTheLoginIsReported() {
		// A handler that never replies, so only the app's own wait on the login can end in the "no
		// answer" toast.
		server.on("login", (session, request) -> { });
		Preferences.setValue(Preferences.AUTH_BEFORE_START, false);
		launch();
		waitFor(() -> "Сервер не отвечает".equals(toastText()));
	}
}
