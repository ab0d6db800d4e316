/*
 * Drives a photo inspection ordered for driver 101. With camera permission granted and a camera
 * app installed, the home screen hides the parks and shows a button that opens the list of three
 * angles. Each angle opens a dialog screen that starts the camera for a result and sends the photo
 * from there. Once all are sent, the list closes, the server drops the order and the parks come
 * back. A cancelled camera leaves the angle untaken and the inspection still due.
 */
package ru.zenrenix.www.ui;

import android.Manifest;
import android.app.Activity;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import standin.CandidateArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver's photo inspection, ordered by the dispatcher. */
public class PhotoListActTest extends DriverTest {

	/**
	 * Set by openInspection; the first test uses it to return home at the end.
	 */
	private MainActivity main;

	/** Home's "can't work" screen while the inspection is due, and its button. */
	private PhotoListAct openInspection() {
		// Permission and an installed camera app come first, so tapping an angle can launch the
		// capture.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		CameraApp.install();
		CandidateArea.orderPhotoExam(server, "101");
		main = login("101", "1234");
		waitFor(() -> shown(main, R.id.button));
		assertEquals("Пройти фотоосмотр", text(main, R.id.button).trim());
		// While the inspection is due, the parks list is hidden.
		assertFalse(screenText(main).contains("Вокзал"));
		main.findViewById(R.id.button).performClick();
		return follow(PhotoListAct.class);
	}

	private PhotoDialogAct openAngle(ListView rows, int i) {
		// idle(1) lets the list lay out its children, which getChildAt needs.
		idle(1);
		rows.getChildAt(i).findViewById(R.id.btnPhotoView).performClick();
		return follow(PhotoDialogAct.class);
	}

	@Test
	public void driverTakesEachPhotoAndSendsThemAndTheInspectionClears() throws Exception {
		PhotoListAct list = openInspection();
		ListView rows = list.findViewById(R.id.linearLayout);
		assertEquals(3, rows.getCount());

		for (int i = 0; i < 3; i++) {
			PhotoDialogAct dialog = openAngle(rows, i);
			CameraApp.takePhoto(dialog);
			// The dialog's title is the angle's name from the tapped row.
			assertEquals(text(rows.getChildAt(i), R.id.textPhotoView), text(dialog, R.id.tv_title));
			dialog.findViewById(R.id.btn_send).performClick();
			// Only the first two sends are awaited. After the last one the whole list finishes,
			// which the wait below covers.
			int id = PhotoStorage.getInstance().getTasksList().get(i).getId();
			if (i < 2)
				waitFor(() -> PhotoStorage.getInstance().getTaskByID(id).isWaitingConfirm());
		}
		JsonObject photos = server.state().getAsJsonObject("photoExams");
		waitFor(list::isFinishing);
		// The server has removed driver 101's inspection order.
		assertFalse(photos.has("101"));
		leaveAndReturn(main);
		assertTrue(screenText(main).contains("Вокзал"));
	}

	@Test
	public void cameraClosedWithoutAPhotoLeavesTheAngleToTake() throws Exception {
		ListView rows = openInspection().findViewById(R.id.linearLayout);
		PhotoDialogAct dialog = openAngle(rows, 0);
		// Returns RESULT_CANCELED with no data for the capture intent the dialog started, as when
		// the camera is closed without shooting.
		shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(dialog.isFinishing());
		assertFalse(PhotoStorage.getInstance().getTasksList().get(0).isExecution());
		assertTrue(PhotoStorage.getInstance().isNeedPlanOrExpress());
		// Opening the same angle again starts the image capture intent once more.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(openAngle(rows, 0)).getNextStartedActivityForResult().intent.getAction());
	}

	/**
	 * Overload for a list row or any View, where the other text helper is called with activities.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
