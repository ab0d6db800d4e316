/*
 * Shows a list of items as a dialog built in code, with the first item as its title and each later
 * item as a button. A choice is reported in one of two ways: as the activity result, when opened
 * with a request code, or through a static listener that show() stores and pick() takes and
 * clears. A shared AnimLongClickView covers the menu and is passed to the hold-to-choose buttons.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.view.AnimLongClickView;
import ru.zenrenix.www.view.SimpleButton;

/**
 * A menu dialog: the first item is its title, each other item a button. An item marked
 * longClicked is chosen only by holding its button. The chosen item goes to the listener, or
 * comes back as the result's extra "DialogMenuAct".
 */
public class DialogMenuAct extends AppCompatActivity {
	private static final String ITEMS = "items";
	private static final String REQUEST_CODE = "requestCode";

	/**
	 * Static, and shared between the caller and the dialog, so only one listener waits at a time
	 * and each show() replaces it.
	 */
	private static ResultListener listener = null;

	public static void show(Activity activity, ArrayList<TMDriverClasses.ListItem> items, int requestCode) {
		// Cleared so that a listener left over from an earlier dialog is not called; this form
		// reports only through the activity result.
		listener = null;
		activity.startActivityForResult(new Intent(activity, DialogMenuAct.class).putExtra(ITEMS, items)
				.putExtra(REQUEST_CODE, requestCode), requestCode);
	}

	public static void show(Activity activity, ArrayList<TMDriverClasses.ListItem> items, ResultListener resultListener) {
		listener = resultListener;
		// No request code is put in the intent here, so pick() passes 0 to the listener.
		activity.startActivity(new Intent(activity, DialogMenuAct.class).putExtra(ITEMS, items));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<TMDriverClasses.ListItem> items = (ArrayList<TMDriverClasses.ListItem>) getIntent().getSerializableExtra(ITEMS);
		// Without items there is nothing to show, so the activity closes at once. A list holding
		// only the title still shows, with no buttons.
		if (items == null || items.isEmpty()) {
			finish();
			return;
		}

		FrameLayout root = new FrameLayout(this);
		LinearLayout menu = new LinearLayout(this);
		menu.setOrientation(LinearLayout.VERTICAL);
		// The padding is in raw pixels, not dp.
		menu.setPadding(16, 16, 16, 16);
		root.addView(menu);
		// Added after the menu, so it is drawn on top of it and fills the whole dialog.
		AnimLongClickView animView = new AnimLongClickView(this);
		root.addView(animView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		TextView title = new TextView(this);
		title.setText(items.get(0).name);
		title.setTextSize(20);
		title.setGravity(Gravity.CENTER);
		title.setPadding(0, 8, 0, 16);
		menu.addView(title);

		// Starts at 1 because item 0 is the title.
		for (int i = 1; i < items.size(); i++) {
			final TMDriverClasses.ListItem item = items.get(i);
			SimpleButton button = new SimpleButton(this);
			button.setText(item.name);
			button.setEnabled(item.enabled);
			if (item.longClicked) {
				button.setLongClickable(true);
				button.setAnimView(animView);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A short tap on a hold-only button only shows a hint.
						Toast.makeText(DialogMenuAct.this, R.string.s_hold_to_choose, Toast.LENGTH_SHORT).show();
					}
				});
				button.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						pick(item);
						// Returning true consumes the long press, so no click follows it.
						return true;
					}
				});
			} else {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pick(item);
					}
				});
			}
			menu.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		setContentView(root);
	}

	private void pick(TMDriverClasses.ListItem item) {
		// The listener is taken and cleared before finishing, so a second tap, or a later dialog,
		// cannot call the same listener again.
		ResultListener resultListener = listener;
		listener = null;
		setResult(RESULT_OK, new Intent().putExtra("DialogMenuAct", item));
		finish();
		// Called after finish(), with the request code from the intent, which is 0 in the listener
		// form.
		if (resultListener != null) resultListener.onResult(getIntent().getIntExtra(REQUEST_CODE, 0), item);
	}
}
