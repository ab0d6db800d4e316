/*
 * The screen's one button disconnects when OBDManager reports a connection and connects otherwise.
 * update reads isConnect again to set both the state text and the button label. update runs once
 * on create and after every click, so the screen shows what OBDManager reports at that moment.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ru.zenrenix.www.R;
import ru.zenrenix.www.obdii.OBDManager;

/** The on-board computer (OBD adapter) screen: whether it is connected, and connecting it. */
public class OnBoardAct extends CommonAct {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.on_board);
		setCaption(R.string.on_board_computer);
		findViewById(R.id.btn_obd_connect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (OBDManager.isConnect())
					OBDManager.disconnect();
				else
					OBDManager.connect();
				// Nothing else refreshes the screen, so the state is read again after every
				// toggle.
				update();
			}
		});
		update();
	}

	private void update() {
		boolean connected = OBDManager.isConnect();
		setTextInTextView(R.id.obdState, getString(connected ? R.string.obd_connected : R.string.obd_not_connected));
		((Button) findViewById(R.id.btn_obd_connect)).setText(connected ? R.string.btn_obd_disconnect : R.string.btn_obd_connect);
	}

	public static void show(Activity activity) {
		show(activity, OnBoardAct.class);
	}
}
