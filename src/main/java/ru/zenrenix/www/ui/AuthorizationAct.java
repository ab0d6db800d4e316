/*
 * Drives the login screen: it either starts the service straight away or shows driver and car ID
 * fields and, when driver candidates are enabled, tracks a candidate's state. While resumed, the
 * screen is registered with Candidate as a result listener; onResult and a repeating timer update
 * candidateState, and processCandidate turns that state into visible buttons, status text and, on
 * confirmation, a stored login and password. okClick checks the fields, saves them to Preferences
 * and starts the service, raising the static tryAuth flag only for the duration of that call.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Candidate.Candidate;
import ru.zenrenix.www.Storage.Candidate.CandidateState;
import ru.zenrenix.www.Storage.Candidate.DriverCandidate;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;

public class AuthorizationAct extends CommonAct implements ResultListener {
	/**
	 * Last known candidate state string; empty means no candidate is known, which processCandidate
	 * treats as needing the new-driver button.
	 */
	private String 
		candidateState				   = "";
	/**
	 * Set once the rejected candidate's info has been shown, so processCandidate shows the
	 * new-driver button instead of fetching the info again.
	 */
	private boolean
		isShowingRejectedCandidate	   = false;
	/**
	 * True when the state moved from one known value to another; processCandidate reads and clears
	 * it so the confirmation toast appears only on a real change.
	 */
	private boolean 
		candidateStateChanged 		   = false;
	/**
	 * Polling timer built with a period argument of 60 * 1000; it starts on a new-state result and
	 * stops on an error, a confirmed or rejected state, okClick or finish.
	 */
	private EverySecTimer timerCheckCandidateStatus = new EverySecTimer(60 * 1000) {
		@Override
		public void onTick() {
			DriverCandidate candidate =  Candidate.INSTANCE.getCandidateFromTM();
			updateTaxiPhoneVisibility(Candidate.INSTANCE.getTaxiPhone());

			if ((candidate != null) && !candidate.getState().equals(candidateState)) {
				setViewVisibility(R.id.textWaiting, false);
				// Only a move between two known states counts as a change: going from "" to NEW
				// leaves it false, while going from NEW to CONFIRMED sets it.
				candidateStateChanged = !candidateState.isEmpty() && !candidateState.equals(candidate.getState());
				candidateState = candidate.getState();
				Candidate.INSTANCE.saveCandidateInfo(candidate);
				// Polling stops on any state change, though the check below may still request info
				// once more when the new state is neither confirmed nor rejected.
				timerCheckCandidateStatus.stop();

				if (candidate.getState().equals(CandidateState.REJECTED.getState())) {
					CandidateInfoAct.CandidateInfo.show(Core.getMainActivity());
				}
			}

			// A confirmed or rejected candidate ends polling; otherwise each tick asks Candidate
			// for fresh info, including ticks where no candidate came back.
			if ((candidate != null) && (candidateState.equals(CandidateState.CONFIRMED.getState()) || Candidate.INSTANCE.isRejectedCandidate())) {
				timerCheckCandidateStatus.stop();
			} else {
				Candidate.INSTANCE.getCandidateInfo();
			}
		}
	};

	private void updateTaxiPhoneVisibility(String taxiPhone) {
		TextView btnTaxiPhone = (TextView) findViewById(R.id.btnTaxiPhone);

		// A visible button means the phone was already appended, so the number is added only once;
		// with an empty phone the button stays as it is.
		if (btnTaxiPhone.getVisibility() == View.VISIBLE || taxiPhone.isEmpty()) {
			return;
		}

		String btnText = btnTaxiPhone.getText().toString();
		btnTaxiPhone.setText(btnText.concat(taxiPhone));
		btnTaxiPhone.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset here because tryAuth is static and outlives earlier instances.
		tryAuth = false;
		setContentView(R.layout.authorization);
	}

	@Override
	public void onResult(int event, Object data) {
		// A created or confirmed candidate reloads the stored state. A new one starts polling if
		// idle. A rejected one shows its info and marks it shown. An error stops polling and resets
		// the state to "".
		switch (event) {
		case Candidate.CREATE_CANDIDATE_RESULT:
		case Candidate.GET_CANDIDATE_CONFIRM_STATE:
			// Computed against the old value before candidateState is overwritten on the next
			// line.
			candidateStateChanged = !candidateState.isEmpty() && !candidateState.equals(Candidate.INSTANCE.loadCandidateState());
			candidateState        = Candidate.INSTANCE.loadCandidateState();
			processCandidate();
			break;
		case Candidate.GET_CANDIDATE_NEW_STATE:
			if (!timerCheckCandidateStatus.isLaunched()) {
				timerCheckCandidateStatus.start();
			}
			break;
		case Candidate.GET_CANDIDATE_REJECTED_STATE:
			isShowingRejectedCandidate = true;
			CandidateInfoAct.CandidateInfo.show(this);
			break;
		case Candidate.GET_CANDIDATE_ERROR:
			if (timerCheckCandidateStatus.isLaunched()) {
				timerCheckCandidateStatus.stop();
			}
			setViewVisibility(R.id.btnNewDriver, true);
			setViewVisibility(R.id.textWaiting , false);
			candidateState = "";
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onPause() {
		// Unregistering while paused keeps Candidate results from reaching a screen in the
		// background; onResume registers it again.
		Candidate.INSTANCE.setCandidateListener(null);
		super.onPause();	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeClick();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			showSetting();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Candidate.INSTANCE.setCandidateListener(AuthorizationAct.this);


		// When neither ID needs editing and candidate auth is off, the form is skipped and okClick
		// starts the service at once, on every resume.
		if (!Preferences.getEditCarIdBeforeStart() && !Preferences.getEditDriverIdBeforeStart() && !Preferences.showDriverCandidateAuth()) {
			okClick();
		} else {
			initViews();
		}
	}

	private void initViews() {
		// The car ID is shown only when car editing is on and candidate auth is off; for example,
		// car editing on with candidate auth also on hides it.
		boolean
			IDDriverUnnecessary	   = !Preferences.getEditDriverIdBeforeStart() && !Preferences.showDriverCandidateAuth(),
			IDCarHidden			   = !(Preferences.getEditCarIdBeforeStart() && !Preferences.showDriverCandidateAuth());
		TextView
			textDriverID 		   = (TextView) 	findViewById(R.id.textID);
		TextView
			textCarID 			   = (TextView) 	findViewById(R.id.textCarId);
		EditText
			editID 				   = (EditText) 	findViewById(R.id.editId),
			editPass 			   = (EditText) 	findViewById(R.id.editPassword);

		if (!IDDriverUnnecessary) {
			editID.setText(Preferences.getLogin());
		}

		textDriverID.setVisibility((IDDriverUnnecessary) ? View.GONE : View.VISIBLE);
		editID.setVisibility((IDDriverUnnecessary)       ? View.GONE : View.VISIBLE);
		editPass.setVisibility((IDDriverUnnecessary)     ? View.GONE : View.VISIBLE);

		TextView tvStatus = ((TextView) findViewById(R.id.tv_status));
		// Both the current status text and the authorization string lose their "…" character, and
		// the second call sets the text that is shown.
		tvStatus.setText(tvStatus.getText().toString().replace("…", ""));
		setTextInTextView(R.id.tv_status, Core.getString(R.string.s_authorization).replace("…", ""));

		textCarID.setVisibility((IDCarHidden)            ? View.GONE : View.VISIBLE);

		EditText editCarID = (EditText) findViewById(R.id.editCarId);

		if (!IDCarHidden) {
			// A stored car ID of "0" is shown as an empty field.
			String carID = (Preferences.getCarId().equals("0")) ? "" : Preferences.getCarId();
			editCarID.setText(carID);
		}

		editCarID.setVisibility((IDCarHidden) ? View.GONE : View.VISIBLE);

		// On Android 6.0 and older, the three fields get the sel_edit2 background.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			editCarID.setBackgroundResource(R.drawable.sel_edit2);
			editID.setBackgroundResource(R.drawable.sel_edit2);
			editPass.setBackgroundResource(R.drawable.sel_edit2);
		}

		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okClick();
			}
		});

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeClick();
			}
		});

		findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSetting();
			}
		});

		findViewById(R.id.btn_confpolicy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = Core.getString(R.string.privacy_policy);
				Core.openUri(Core.getMainActivity(), url);
			}
		});

		if (Preferences.useDriverCandidate()) {
			findViewById(R.id.btnNewDriver).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConditionOfAdmissionAct.ConditionOfAdmission.show(Core.getMainActivity());
				}
			});
			candidateState = Candidate.INSTANCE.loadCandidateState();

			if (Preferences.showDriverCandidateAuth()) {
				candidateState = Candidate.INSTANCE.loadCandidateState();

				if (!candidateState.equals(CandidateState.CONFIRMED.getState())) {
					setTextInTextView(R.id.tv_status, Core.getString(R.string.auth_or_registry));
				}

				findViewById(R.id.btnTaxiPhone).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Core.getMainActivity().call(Candidate.INSTANCE.getTaxiPhone());
					}
				});
				updateTaxiPhoneVisibility(Candidate.INSTANCE.getTaxiPhone());
				processCandidate();
			} else if (candidateState.equals(CandidateState.CONFIRMED.getState()) ||
					   (candidateState.equals(CandidateState.STOPPED.getState()) && !Candidate.INSTANCE.getCandidate().getPassword().isEmpty())) {
				// Without candidate auth, a confirmed candidate, or a stopped one that still has a
				// password, has its password filled in and saved.
				editPass.setText(Candidate.INSTANCE.getCandidate().getPassword());
				Preferences.setPassword(Candidate.INSTANCE.getCandidate().getPassword(), true);
			}
		}
		setViewVisibility(R.id.btnSetting, !Preferences.showDriverCandidateAuth());
	}

	private void processCandidate() {
		// Empty and rejected states share this branch; a rejected candidate whose info has not yet
		// been shown requests it again instead of showing the button.
		if (candidateState.isEmpty() || Candidate.INSTANCE.isRejectedCandidate()) {
			if (Candidate.INSTANCE.isRejectedCandidate()) {
				if (isShowingRejectedCandidate) {
					setViewVisibility(R.id.btnNewDriver, true);
					setViewVisibility(R.id.textWaiting, false);
				} else {
					Candidate.INSTANCE.getCandidateInfo();
				}
			}

			if (candidateState.isEmpty()) {
				setViewVisibility(R.id.btnNewDriver, true);
			}
		} else if (candidateState.equals(CandidateState.NEW.getState())) {
			// A new candidate waits: the new-driver button is hidden, the waiting text is shown
			// and fresh info is requested.
			setViewVisibility(R.id.btnNewDriver, false);
			setViewVisibility(R.id.textWaiting, true);
			Candidate.INSTANCE.getCandidateInfo();
		} else if (candidateState.equals(CandidateState.CONFIRMED.getState())) {
			// A confirmed candidate's driver ID and password become the stored login and fill the
			// fields, so okClick can use them.
			setViewVisibility(R.id.btnNewDriver, false);
			setViewVisibility(R.id.textWaiting, false);
			Preferences.setLogin(Candidate.INSTANCE.getCandidate().getDriverId());
			Preferences.setPassword(Candidate.INSTANCE.getCandidate().getPassword(), true);
			EditText editID = (EditText) findViewById(R.id.editId);
			EditText editPass = (EditText) findViewById(R.id.editPassword);
			editID.setText(Candidate.INSTANCE.getCandidate().getDriverId());
			editPass.setText(Candidate.INSTANCE.getCandidate().getPassword());

			if (candidateStateChanged) {
				candidateStateChanged = false;
				Core.showToastNewMessage(Core.getString(R.string.candidate_confirmed));
			}
		}
	}

	public void okClick() {
		EditText editID      = (EditText) findViewById(R.id.editId);
		EditText editPass    = (EditText) findViewById(R.id.editPassword);
		EditText editCarID   = (EditText) findViewById(R.id.editCarId);

		// With driver ID editing on, a missing or empty ID or password stops here with a warning;
		// the car check below works the same way.
		if (Preferences.getEditDriverIdBeforeStart() &&
				(editID == null || editPass == null ||
				editID.getText().toString().equals("") || editPass.getText().toString().equals(""))) {
			Core.showToast(R.string.warn_not_param);
			return;
		}

		if (Preferences.getEditCarIdBeforeStart() && (editCarID == null || editCarID.getText().toString().equals(""))) {
			Core.showToast(R.string.warn_not_param);
			return;
		}

		if (Preferences.getEditDriverIdBeforeStart() || Preferences.useDriverCandidate()) {
			Preferences.setLogin(editID.getText().toString());
			String
					candidatePass = "";

			if (Preferences.useDriverCandidate()) {
				candidatePass = Candidate.INSTANCE.getCandidate().getPassword();
				if (timerCheckCandidateStatus.isLaunched()) {
					timerCheckCandidateStatus.stop();
				}
			}
			// The second argument is true only when the typed password matches the candidate's
			// password, which is fetched only when candidates are in use.
			Preferences.setPassword(editPass.getText().toString(), editPass.getText().toString().equals(candidatePass));
		}
		if (Preferences.getEditCarIdBeforeStart()) Preferences.setCarId(editCarID.getText().toString());
		// tryAuth is true only while startService runs, and the finally block clears it even if
		// that call throws, so getTryAuth reports true only during a start made here.
		tryAuth = true;
		try {
			Core.startService(Core.getMainActivity(), null);
		} finally {
			tryAuth = false;
		}
	}

	private static boolean tryAuth = false;

	public static boolean getTryAuth() {
		return tryAuth;
	}

	public void closeClick() {
		// Closing also finishes the main activity when there is one, so leaving login closes the
		// app's main screen as well.
		if (Core.getMainActivity() != null) {
			Core.getMainActivity().finish();
		}

		finish();
	}

	public void showSetting() {
		PreferencesAct.show(this);
	}

	public static boolean show(Context context) {
		try {
			Intent newIntent = new Intent(context, AuthorizationAct.class);
			context.startActivity(newIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	@Override
	public void finish() {
		// Stopping the poll here covers every exit path that calls finish, including closeClick.
		timerCheckCandidateStatus.stop();
		super.finish();
	}
}
