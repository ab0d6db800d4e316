/*
 * Starts the app and takes the card reader's answers. onCreate starts the service through Core
 * with the launch extras, and each later intent goes either to PaymentInfoStorage, when it carries
 * the card reader's paid extra, or to Core as the new bundle. onResume lets Core check what to
 * show over this screen, and back exits through Core instead of only closing the screen.
 */
package ru.zenrenix.www.ui;

import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.PaymentInfoStorage;
import ru.zenrenix.www.R;

/**
 * The launcher screen: starts the service with the launch extras (a push message comes as
 * those) and stays under the main screen while the app runs.
 */
public class MainAct extends CommonAct {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_act);
		Core.startService(this, getIntent().getExtras());
		// On a cold start the card reader's answer can come in the launch intent itself.
		cardReaderAnswer(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent returning the latest intent.
		setIntent(intent);
		if (!cardReaderAnswer(intent))
			Core.setMainActBundle(intent.getExtras());
	}

	/** The card reader answers by starting the launcher, whether or not the app runs. */
	private boolean cardReaderAnswer(Intent intent) {
		// Only an intent with the paid extra counts as the card reader's answer.
		if (!intent.hasExtra(PaymentInfoStorage.EXTRA_CARD_READER_PAID))
			return false;
		PaymentInfoStorage.responseCardReaderApp(this, intent.getExtras());
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Core.checkTaskOnShowActivity(this, true);
	}

	@Override
	public void onBackPressed() {
		Core.exit(this);
	}
}
