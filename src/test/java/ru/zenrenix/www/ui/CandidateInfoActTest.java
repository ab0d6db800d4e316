/*
 * Walks a candidate worksheet from start to sent request and checks its edge cases. It covers
 * validation errors, the server's referral check, two photos taken through CameraApp, and the
 * request kept in the test server's candidates list. Other tests check how the driver step keeps
 * or restores its values across reopening, recreation and a new worksheet. Helpers read a field's
 * error, a spinner's selected text, and press Next followed by one idle second.
 */
package ru.zenrenix.www.ui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Candidate.Candidate;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A newcomer's worksheet: the driver, car and photo steps, and the request. */
public class CandidateInfoActTest extends CandidateTest {

	/**
	 * Returns null when no error is set, so assertEquals can compare against null.
	 */
	private static String error(CandidateInfoAct info, int id) {
		CharSequence error = ((TextView) info.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	private static String selected(CandidateInfoAct info, int spinnerId) {
		return ((Spinner) info.findViewById(spinnerId)).getSelectedItem().toString();
	}

	/**
	 * The idle second lets work posted by the click run before the test reads the screen.
	 */
	private void next(CandidateInfoAct info) {
		info.findViewById(R.id.btnNext).performClick();
		idle(1);
	}

	@Test
	public void newcomerFillsTheWorksheetAndWaitsForTheAnswer() throws Exception {
		// The photo steps below need the camera permission and the MediaStore provider in place.
		shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
		CameraApp.install();
		CandidateInfoAct info = openWorksheet();
		// Next stays disabled until the steps are done; it is checked enabled again only after the
		// photo step.
		assertFalse(info.findViewById(R.id.btnNext).isEnabled());
		info.findViewById(R.id.btnWorksheetDriver).performClick();
		idle(1);

		// the date comes from the date picker
		info.findViewById(R.id.editBirthdate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Picker months are zero-based, so 2 is March: the field shows 05.03.1990 and the request
		// carries 1990-03-05.
		picker.updateDate(1990, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		// Only the first ten characters, the dd.MM.yyyy part, are compared.
		assertEquals("05.03.1990", text(info, R.id.editBirthdate).substring(0, 10));
		type(info, R.id.editPhone, "9161234567");
		type(info, R.id.editLicenseNumber, "7701123456");
		((Spinner) info.findViewById(R.id.spinnerCity)).setSelection(1);
		// The name is still empty, so Next stays on this step and sets the required-fields error
		// on the name field.
		next(info);
		assertEquals("Заполните все поля", error(info, R.id.editFullname));

		type(info, R.id.editFullname, "Смирнов Андрей");
		// An unknown referral code is checked by the server, so its error appears only after an
		// answer.
		type(info, R.id.editReferralCode, "nope");
		next(info);
		waitFor(() -> "Неверный реферальный код".equals(error(info, R.id.editReferralCode)));
		// The lower-case code is accepted and sent upper-cased as DRIVE77.
		type(info, R.id.editReferralCode, "drive77");
		// Ticks the driver attribute with this label; it is sent below as id 2 in
		// driver_attributes.
		find(info, withText("Знание города")).performClick();
		next(info);
		// The car step replaces the driver step only once the code is accepted.
		waitFor(() -> shown(info, R.id.editCarMark));

		type(info, R.id.editCarMark, "Kia");
		type(info, R.id.editCarModel, "Rio");
		type(info, R.id.editGosnumber, "А123ВС77");
		((Spinner) info.findViewById(R.id.spinnerCarColor)).setSelection(2);
		find(info, withText("Кондиционер")).performClick();
		next(info);

		ListView photos = info.findViewById(R.id.listPhotoView);
		// The server settings name two photo views, so the list has two rows.
		assertEquals(2, photos.getCount());
		for (int i = 0; i < 2; i++) {
			// Each pass idles first so the list is redrawn before its row is clicked.
			idle(1);
			photos.getChildAt(i).findViewById(R.id.btnPhotoView).performClick();
			PhotoDialogAct dialog = follow(PhotoDialogAct.class);
			CameraApp.takePhoto(dialog);
			dialog.findViewById(R.id.btn_ok).performClick();
		}
		// After both photos Next leads to the last step, where the button becomes the send button.
		next(info);
		assertTrue(info.findViewById(R.id.btnNext).isEnabled());
		assertEquals("Отправить заявку", text(info, R.id.btnNext));
		next(info);

		// The candidate record and its photo uploads arrive separately, so the wait covers both
		// photos.
		waitFor(() -> server.list("candidates").size() == 1
				&& server.list("candidates").get(0).getAsJsonObject().getAsJsonArray("photos").size() == 2);
		JsonObject kept = server.list("candidates").get(0).getAsJsonObject();
		// the two uploads go out at once, so they may arrive in either order
		List<Integer> photoViews = new ArrayList<>();
		for (JsonElement photo : kept.getAsJsonArray("photos"))
			photoViews.add(photo.getAsJsonObject().get("photo_view").getAsInt());
		Collections.sort(photoViews);
		// Photo view ids 11 and 12 are the two views in the server settings.
		assertEquals(Arrays.asList(11, 12), photoViews);
		assertEquals("Смирнов Андрей", kept.get("name").getAsString());
		assertEquals("Тверь", kept.get("city").getAsString());
		assertEquals("B", kept.get("driver_license_type").getAsString());
		assertEquals("1990-03-05", kept.get("birthday").getAsString());
		assertEquals("DRIVE77", kept.get("referral_code").getAsString());
		assertEquals("серый", kept.get("color").getAsString());
		assertEquals(2, kept.getAsJsonObject("relationships").getAsJsonObject("driver_attributes").getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsInt());
		// After sending, the app is back at login, showing the waiting text and hiding the
		// new-driver button.
		AuthorizationAct auth = follow(AuthorizationAct.class);
		assertTrue(shown(auth, R.id.textWaiting));
		assertFalse(shown(auth, R.id.btnNewDriver));
	}

	@Test
	public void aServiceThatAsksNoDriverAttributesAndNoPhotosShowsItsConditions() {
		server.state().getAsJsonObject("candidateSettings").remove("driver_attributes");
		server.state().getAsJsonObject("candidateSettings").remove("photo_views");
		// Cleared so that the wait below passes only once fresh car attributes have loaded.
		Candidate.INSTANCE.setCarAttrs(null);
		openLoginScreen().findViewById(R.id.btnNewDriver).performClick();
		ConditionOfAdmissionAct conditions = follow(ConditionOfAdmissionAct.class);
		waitFor(() -> Candidate.INSTANCE.getCarAttrs() != null && Candidate.INSTANCE.getCarAttrs().get(0).getAttrRecord() != null);
		assertFalse(shown(conditions, R.id.progressBar));
	}

	@Test
	public void driverStepKeepsWhatWasEnteredWhenOpenedAgain() {
		CandidateInfoAct info = openWorksheet();
		info.findViewById(R.id.btnWorksheetDriver).performClick();
		idle(1);
		type(info, R.id.editFullname, "Смирнов Андрей");
		((Spinner) info.findViewById(R.id.spinnerCity)).setSelection(2);
		((Spinner) info.findViewById(R.id.spinnerLicenseType)).setSelection(2);
		// Tapping the header returns to the list of steps.
		info.findViewById(R.id.textTop).performClick();
		idle(1);
		assertTrue(shown(info, R.id.btnWorksheetDriver));

		info.findViewById(R.id.btnWorksheetDriver).performClick();
		idle(1);
		assertEquals("Смирнов Андрей", text(info, R.id.editFullname));
		// Index 2 of the city list and of the licence types is what reads back.
		assertEquals("Клин", selected(info, R.id.spinnerCity));
		assertEquals("C", selected(info, R.id.spinnerLicenseType));
	}

	@Test
	public void aPhotoRowReusedForAPhotoNotTakenIsNotShownAsDone() throws Exception {
		// the photo tasks of an earlier worksheet are dropped, as in a new process
		PhotoStorage.getInstance().refreshCandidateTaskList(null);
		shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
		CameraApp.install();
		CandidateInfoAct info = openWorksheet();
		info.findViewById(R.id.btnWorksheetPhoto).performClick();
		idle(1);
		ListView photos = info.findViewById(R.id.listPhotoView);
		// The second row has no photo yet, so its colour is the not-taken colour to compare
		// against.
		int notTaken = ((TextView) photos.getChildAt(1).findViewById(R.id.btnPhotoView)).getCurrentTextColor();
		photos.getChildAt(0).findViewById(R.id.btnPhotoView).performClick();
		PhotoDialogAct dialog = follow(PhotoDialogAct.class);
		CameraApp.takePhoto(dialog);
		dialog.findViewById(R.id.btn_ok).performClick();
		// the worksheet comes back to the front and shows the first photo done
		leaveAndReturn(info);
		idle(1);
		// The first row's colour now differs from the not-taken one.
		assertNotEquals(notTaken, ((TextView) photos.getChildAt(0).findViewById(R.id.btnPhotoView)).getCurrentTextColor());

		// the list hands the first row, now done, to the second photo
		View row = photos.getAdapter().getView(1, photos.getChildAt(0), photos);
		assertEquals(notTaken, ((TextView) row.findViewById(R.id.btnPhotoView)).getCurrentTextColor());
		// the worksheet is left unsent: its photo tasks are dropped for the tests after it
		PhotoStorage.getInstance().refreshCandidateTaskList(null);
	}

	@Test
	public void aNewWorksheetShowsTheSavedCityAndLicenceType() {
		CandidateInfoAct info = openWorksheet();
		info.findViewById(R.id.btnWorksheetDriver).performClick();
		idle(1);
		((Spinner) info.findViewById(R.id.spinnerCity)).setSelection(2);
		((Spinner) info.findViewById(R.id.spinnerLicenseType)).setSelection(2);
		// Leaving and returning saves the chosen values, which the next worksheet reads back.
		leaveAndReturn(info);

		CandidateInfoAct again = openWorksheet();
		again.findViewById(R.id.btnWorksheetDriver).performClick();
		idle(1);
		assertEquals("Клин", selected(again, R.id.spinnerCity));
		assertEquals("C", selected(again, R.id.spinnerLicenseType));
	}

	@Test
	public void theDriverStepStillGoesOnAfterTheScreenIsRecreated() {
		openWorksheet();
		// A second activity is built directly, so the recreation below applies to it rather than
		// to the one openWorksheet followed.
		ActivityController<CandidateInfoAct> controller = Robolectric.buildActivity(CandidateInfoAct.class).setup();
		controller.get().findViewById(R.id.btnWorksheetDriver).performClick();
		idle(1);
		// Recreated with the driver step open, the screen must still show that step and still
		// validate it.
		CandidateInfoAct info = controller.recreate().get();
		assertEquals("Водитель", text(info, R.id.textTop));
		next(info);
		assertEquals("Заполните все поля", error(info, R.id.editFullname));
	}
}
