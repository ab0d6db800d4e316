/*
 * Sets up, for each Robolectric test, a StandInServer on loopback loaded from a data folder, the
 * app's statics reset to a fresh state, and the real TMService wired so that the app's bindService
 * reaches it. Subclasses drive the app through launch, login, follow and followAnswer. Every
 * ActivityController started is recorded, so leaveTheApp, returnToTheApp and the teardown reach
 * all screens. waitFor pairs the main looper's fake clock with short real sleeps, because answers
 * arrive on a socket thread.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.view.ParkButton;
import ru.zenrenix.www.view.SimpleButton;
import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stand-in server on a free loopback port with the data of
 * stubs/server/data, the connection settings pointing at it, the real TMService handed to the
 * app's bindService, and helpers that start the app from its launcher, follow the screens it
 * opens and wait while the main looper runs what the connection thread posts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriverTest {
	/**
	 * The server of the current test; started in startServerAndService and stopped in stopAll.
	 */
	protected StandInServer server;
	protected TMDriverApplication app;
	/**
	 * Every controller that start has built, in order; the teardown and the leave and return
	 * helpers walk this list, including screens the app has since finished.
	 */
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	@Before
	public void startServerAndService() throws Exception {
		app = (TMDriverApplication) RuntimeEnvironment.getApplication();
		// Runs before the server and settings are set, so leftovers from an earlier test cannot
		// overwrite them.
		resetApp();
		// The port the server picks is read back with tcpPort for the settings below.
		server = StandInServer.start(new File("stubs/server/data"), 0, 0);
		Preferences.setValue(Preferences.SERVER_HOST, "127.0.0.1");
		Preferences.setValue(Preferences.SERVER_PORT, server.tcpPort());
		TMService service = Robolectric.setupService(TMService.class);
		// Ties the service's own binder to its component name, so when the app binds TMService it
		// gets this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TMService.class), service.onBind(null));
	}

	@After
	public void stopAll() {
		// The connection is stopped before the screens and the server go down.
		Network.getInstance().stop();
		for (ActivityController<? extends Activity> controller : controllers)
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished by the app
			}
		server.stop();
	}

	/** Robolectric keeps the app's statics between tests: back to what a new process has. */
	private static void resetApp() throws ReflectiveOperationException {
		Network.getInstance().stop();
		// Core has no setter for startUp, so reflection writes it directly.
		Field startUp = Core.class.getDeclaredField("startUp");
		startUp.setAccessible(true);
		startUp.set(null, true);
		Core.setTMService(null);
		Core.resetLastAuthErrorCode();
		Core.setLastAuthErrorCode(-2);
		Core.setParkingList(new ArrayList<>());
		Core.setMyParking(-1);
		Core.getInstance().setMyParkingPosition(-1);
		CrewStates.setCrewStates(new ArrayList<>());
		ShiftManager.setOnShift(false);
		// Core hands uncaught exceptions on to the handler it finds at the start: the system's, none here
		Thread.setDefaultUncaughtExceptionHandler(null);
		// SimpleButton takes no click for 500 ms after the last one; the clock starts again with each test
		Field lastClickTime = SimpleButton.class.getDeclaredField("lastClickTime");
		lastClickTime.setAccessible(true);
		lastClickTime.set(null, 0L);
	}

	/** Starts the app as the launcher does: the launcher activity of the manifest. */
	protected Activity launch() {
		// The manifest's launcher intent names the activity; start loads that class by name.
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	private Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup runs create, start, post-create, resume and visible, so the screen is laid out
			// and takes input when it is returned.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			controllers.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			// A launcher component whose class cannot be loaded fails the test at once.
			throw new AssertionError(e);
		}
	}

	/** Shows the screen of that class that the app started last; the ones started before it are passed over. */
	protected <T extends Activity> T follow(Class<T> cls) {
		Intent found = null;
		// getNextStartedActivity takes each intent off the queue, so every earlier start of any
		// class is used up here and the last match wins. Example: queued News, Main, Main gives
		// the second Main and leaves the queue empty.
		for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity())
			if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName()))
				found = intent;
		// Fails with the class name when no start of that class was queued.
		assertNotNull(cls.getSimpleName() + " was not started", found);
		return cls.cast(start(found));
	}

	/** Opens the screen that the server's answer starts; screens started before it (a news notice) are passed over. */
	protected <T extends Activity> T followAnswer(Class<T> cls) {
		waitFor(() -> {
			// peek leaves the target in the queue for follow; any other head is taken off, so each
			// round stops at the first start of cls or at an empty queue.
			for (Intent next = shadowOf(app).peekNextStartedActivity(); next != null; next = shadowOf(app).peekNextStartedActivity()) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName()))
					return true;
				shadowOf(app).getNextStartedActivity();
			}
			return false;
		});
		// By now the queue begins with a cls intent; follow still takes the last such one.
		return follow(cls);
	}

	/** The driver leaves the screen for another and comes back to it. */
	protected void leaveAndReturn(Activity activity) {
		for (ActivityController<? extends Activity> controller : controllers)
			if (controller.get() == activity)
				controller.pause().resume();
	}

	/** The driver goes to another app, and comes back to this one from the launcher or a window. */
	protected void leaveTheApp() {
		for (ActivityController<? extends Activity> controller : controllers)
			try {
				// Each screen is paused and stopped but not destroyed, so returnToTheApp can bring
				// it back.
				controller.pause().stop();
			} catch (RuntimeException ignored) {
				// already finished by the app
			}
	}

	protected void returnToTheApp() {
		for (ActivityController<? extends Activity> controller : controllers)
			if (!controller.get().isFinishing())
				controller.restart().resume();
	}

	/** The window over other apps with that caption; null when there is none. */
	protected View overlay(String caption) {
		// Walks every view added to the window manager, where windows over other apps go; the
		// caption must match exactly.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			TextView shown = view.findViewById(R.id.tv_caption);
			if (shown != null && shown.getText().toString().equals(caption))
				return view;
		}
		return null;
	}

	/** The account the app logs in with at its start, with no login screen. */
	protected static void storeAccount(String login, String password) {
		Preferences.setValue(Preferences.AUTH_BEFORE_START, false);
		Preferences.setLogin(login);
		Preferences.setPassword(password, false);
	}

	/** Logs in as an account of the data file, with no login screen, and shows the main screen. */
	protected MainActivity login(String login, String password) {
		storeAccount(login, password);
		launch();
		// The auth flag is set once the server accepts the login; idle then lets the app start the
		// main screen before follow reads the queue.
		waitFor(Core::getSuccessAuth);
		idle(1);
		return follow(MainActivity.class);
	}

	/**
	 * Runs the main looper, its clock going about as fast as a real one, until the condition
	 * holds; the socket thread posts to it.
	 */
	protected void waitFor(BooleanSupplier condition) {
		// At most 1000 rounds: about 10 seconds of looper time plus 10 of real sleep before the
		// test fails.
		for (int i = 0; i < 1000; i++) {
			// Looper time comes first, so anything already posted runs before the condition is
			// checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
				return;
			try {
				// The real sleep gives the socket thread time to read from the server and post.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Lets the app's clock run on. */
	protected void idle(int seconds) {
		// Runs everything due in that much fake time, with no real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	protected String toastText() {
		// Null when no toast has been shown.
		if (ShadowToast.getLatestToast() == null)
			return null;
		// The text is read from the R.id.text view inside the toast's view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		// isShown is false when the view or any ancestor is not visible, or when the view is not
		// attached.
		return view != null && view.isShown();
	}

	/** The first view of the screen that matches. */
	protected static View find(Activity activity, Predicate<View> match) {
		View found = find(activity.getWindow().getDecorView(), match);
		assertNotNull(found);
		return found;
	}

	private static View find(View view, Predicate<View> match) {
		// Depth first with the parent before its children, so a matching container is returned
		// before any matching child.
		if (match.test(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), match);
				if (found != null)
					return found;
			}
		return null;
	}

	protected static Predicate<View> withText(String text) {
		// The whole text must match exactly; views that are not TextViews never match.
		return view -> view instanceof TextView && text.equals(((TextView) view).getText().toString());
	}

	/** The visible texts of the screen, a line each. */
	protected static String screenText(Activity activity) {
		StringBuilder texts = new StringBuilder();
		visibleTexts(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	/** The texts a driver sees; a park button draws its name and "place#orders/cars" itself. */
	private static void visibleTexts(View view, StringBuilder out) {
		// A hidden view hides its whole subtree, so its children are not visited.
		if (!view.isShown())
			return;
		if (view instanceof ParkButton)
			out.append(field(view, "parkName")).append(' ').append(field(view, "parkStat")).append('\n');
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				visibleTexts(((ViewGroup) view).getChildAt(i), out);
	}

	private static Object field(View view, String name) {
		try {
			// The field is looked up on ParkButton itself, so it has to be declared there and not
			// in a superclass.
			Field field = ParkButton.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
