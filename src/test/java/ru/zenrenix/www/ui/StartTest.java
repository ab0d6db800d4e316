/*
 * Runs the whole start-up path in Robolectric's native graphics mode on a 360x640 dp screen. The
 * launcher opens the login screen, where the test enters driver id, password and car id. It waits
 * for authentication and checks the main screen's parks and crew state. It then draws the window
 * into a bitmap and writes both the image and the screen's texts under target.
 */
package ru.zenrenix.www.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app starts from its launcher, asks for the driver id, password and car id, logs in to the
 * stand-in server and shows the main screen on Home. The README's start command runs this test:
 * it leaves target/main-screen.png and the screen's visible texts in target/main-screen.txt.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends DriverTest {

	@Test
	public void startsFromTheLauncherLogsInAndShowsHomeWithParks() throws Exception {
		// Set before launch so the login screen includes the car id field checked below.
		Preferences.setValue(Preferences.EDIT_CAR_ID_BEFORE_START, true);
		launch();
		AuthorizationAct auth = follow(AuthorizationAct.class);
		assertTrue(shown(auth, R.id.editId) && shown(auth, R.id.editPassword) && shown(auth, R.id.editCarId));
		((EditText) auth.findViewById(R.id.editId)).setText("101");
		((EditText) auth.findViewById(R.id.editPassword)).setText("1234");
		((EditText) auth.findViewById(R.id.editCarId)).setText("77");
		auth.findViewById(R.id.btnOk).performClick();

		// waitFor polls Core's success flag, since authentication finishes after the click;
		// idle(1) then lets the main screen start.
		waitFor(Core::getSuccessAuth);
		idle(1);
		MainActivity main = follow(MainActivity.class);
		String texts = screenText(main);
		assertTrue(texts, texts.contains("Вокзал 2#2/3"));
		assertEquals("Свободен", text(main, R.id.currentCrewStateLabel));

		// The decor view covers the whole window. NATIVE graphics mode makes this draw produce
		// real pixels.
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Paths are relative to the working directory, so target must already exist. For PNG the
		// quality 100 is ignored.
		try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		try (PrintWriter txt = new PrintWriter("target/main-screen.txt", "UTF-8")) {
			txt.print(texts);
		}
	}
}
