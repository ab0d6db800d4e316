/*
 * show() brings a running instance to the front with new extras, which arrive in onNewIntent and
 * replace the text. getAlarmText builds the same text for the overlay window in StandOutWrapper,
 * so both show identical words.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.www.R;

/** Another driver's alarm (SOS), as the server sent it: the crew, the driver and the car. */
public class DriverAlarmAct extends CommonAct {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_alarm);
		// A transparent window background leaves only the layout's own content visible over the
		// screen behind.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setTextInTextView(R.id.tv_text, getAlarmText(this, getIntent().getExtras()));
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is not stored with setIntent, so the text is refreshed here directly from
		// its extras.
		super.onNewIntent(intent);
		setTextInTextView(R.id.tv_text, getAlarmText(this, intent.getExtras()));
	}

	public static String getAlarmText(Context context, Bundle bundle) {
		// The bundle must not be null; three string keys fill the format resource.
		return context.getString(R.string.driver_alarm_info, bundle.getString("crewCode"), bundle.getString("driverName"), bundle.getString("car"));
	}

	public static void show(Activity activity, Bundle bundle) {
		Intent intent = new Intent(activity, DriverAlarmAct.class);
		// REORDER_TO_FRONT brings an existing instance forward instead of stacking a second alarm
		// screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
}
