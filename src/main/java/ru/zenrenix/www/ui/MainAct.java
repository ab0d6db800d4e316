package ru.zenrenix.www.ui;

import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.www.Core;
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
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		Core.setMainActBundle(intent.getExtras());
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
