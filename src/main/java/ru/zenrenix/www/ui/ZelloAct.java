/*
 * Shows ZelloManager's status image, display name and status text. They are read in onResume
 * rather than onCreate, so returning to the screen shows the current values; nothing refreshes
 * them while it stays open.
 */
package ru.zenrenix.www.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.zello.ZelloManager;

/** The Zello push-to-talk radio screen: who is signed in to Zello, and how. */
public class ZelloAct extends CommonAct {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zello_message_info);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZelloManager zello = ZelloManager.getInstance();
		((ImageView) findViewById(R.id.message_image)).setImageResource(zello.getStatusImage());
		setTextInTextView(R.id.message_name, zello.getDisplayName());
		setTextInTextView(R.id.message_status, zello.getStatus());
	}

	public static void show(Context context) {
		context.startActivity(new Intent(context, ZelloAct.class));
	}
}
