/*
 * Shows one PhotoTask, found in PhotoStorage by the "id" intent extra, and takes its photo through
 * the system camera app. Each onResume reloads the task: a valid task shows its preview, a task
 * not yet executing starts the camera, and a missing task closes the dialog. The camera is started
 * with the task id as request code, so onActivityResult finds the same task again and marks it
 * waiting to send or back to waiting execution. In candidate mode an OK button replaces Send; both
 * set the task to need sending, and only Send also asks PhotoStorage to check for tasks to send.
 */
package ru.zenrenix.www.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Method;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Candidate.Candidate;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Photo.PhotoTask;
import ru.zenrenix.www.utils.Logger;

public class PhotoDialogAct extends CommonAct implements View.OnClickListener {

	private PhotoTask task;
	private static final int REQUEST_PERMISSION = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_dialog);
		findViewById(R.id.btn_remake).setOnClickListener(this);
		setViewVisibility(R.id.btn_send, !isCandidatePhoto());
		findViewById(R.id.btn_send).setOnClickListener(this);
		setViewVisibility(R.id.btn_ok, isCandidatePhoto());
		findViewById(R.id.btn_ok).setOnClickListener(this);

	}

	private boolean isCandidatePhoto() {
		// Candidate mode needs the preference on and Candidate.INSTANCE to hold photo views.
		return Preferences.showDriverCandidateAuth() && Candidate.INSTANCE.getTaxiPhotoViews() != null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled shot or an unknown request code closes the dialog; the task, if found,
		// returns to waiting execution.
		if (findAndLoadTaskById(requestCode) && resultCode == Activity.RESULT_OK) {
			task.setWaitingSend();
			showTaskResult();
		} else {
			if (task != null)
				task.setWaitingExecution();
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ok:
				task.setNeedSend();
				finish();
				break;
			case R.id.btn_send:
				task.setNeedSend();
				PhotoStorage.getInstance().checkNeedSendTask();
				finish();
				break;
			case R.id.btn_remake:
				remake();
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// With the permission granted remake runs again and now reaches the camera; a refusal
		// closes the dialog.
		if (requestCode == REQUEST_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			remake();
		else
			finish();
	}

	private void init() {
		// A missing extra gives id 0. The isFinishing check keeps a dialog already closing, for
		// example after a cancelled shot, from starting the camera again when it resumes.
		if (findAndLoadTaskById(getIntent().getIntExtra("id", 0)) && !isFinishing()) {
			if (task.isValid())
				showTaskResult();
			else if (!task.isExecution())
				remake();
		} else
			finish();
	}

	private boolean findAndLoadTaskById(int id) {
		task = PhotoStorage.getInstance().getTaskByID(id);
		return task != null;
	}

	private void remake() {
		try {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat
						.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
								REQUEST_PERMISSION);
			} else {
				// The task is marked executing before the camera starts, so the next onResume does
				// not launch it again.
				task.setExecution();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					try {
						// Called through reflection on API 24 and up so that handing a file Uri to
						// the camera app does not fail under StrictMode; any failure of the call
						// is only printed.
						Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
						m.invoke(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, task.getUri());
				startActivityForResult(intent, task.getId());
			}
		} catch (ActivityNotFoundException e) {
			Logger.error(e);
			// No camera app: as on a cancelled shot, the task waits again and the dialog closes.
			task.setWaitingExecution();
			finish();
		}
	}

	private void showTaskResult() {
		setTextInTextView(R.id.tv_title, task.getName(this));
		// Send stays hidden while the task waits for confirmation and in candidate mode.
		setViewVisibility(R.id.btn_send, !task.isWaitingConfirm() && !isCandidatePhoto());
		ImageView imageView = (ImageView) findViewById(R.id.iv_photo);
		if (imageView != null && task.isValid())
			imageView.setImageBitmap(task.getPreviewPhoto());
	}

	public static boolean show(Context context, int id) {
		try {
			Intent intent = new Intent(context, PhotoDialogAct.class);
			intent.putExtra("id", id);
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

}
