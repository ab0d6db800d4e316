/*
 * Opens a one-choice list through the static show methods. start parks the items and the listener
 * in static fields, because they are not put into the Intent, and onCreate builds a ListView from
 * them. A tap goes to pick, which works out the code, sets the activity result, finishes and only
 * then calls the listener. The static instance lets start and isShowed see the list on screen, and
 * onDestroy clears it and the listener only when the closing screen is still that instance.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Utils;

/**
 * A list to pick one item from. The pick returns the item's codeReturn, or its position as text
 * when it has none; an item's own click listener runs first. Opened with a request code, the pick
 * also comes back as the result's extra "ListAct".
 */
public class ListAct extends CommonAct {

	/**
	 * Callback for lists opened without a request code; it gets the same code that the result
	 * extra carries.
	 */
	public interface IStringResultListener {
		void onResult(String code);
	}

	private static final String TITLE = "title";
	private static final String ICON = "icon";
	private static final String REQUEST_CODE = "requestCode";

	/**
	 * Set by start before the activity launches and read by onCreate and pick; shared by every
	 * instance.
	 */
	private static ArrayList<?> items = new ArrayList<>();
	private static IStringResultListener listener = null;
	/** The list on screen, or null. */
	private static ListAct instance = null;

	/**
	 * -1 means the list was opened with startActivity, so no result reaches the caller's
	 * onActivityResult.
	 */
	private int requestCode = -1;

	/** items: TMDriverClasses.ListItem or any objects, shown by their text. */
	public static void show(String title, Activity act, ArrayList<?> items, IStringResultListener listener) {
		// A request code of -1 makes start use startActivity, so the listener is the only way
		// back.
		start(title, 0, act, items, listener, -1);
	}

	public static void show(String title, int iconRes, Activity act, ArrayList<TMDriverClasses.ListItem> items, int requestCode) {
		start(title, iconRes, act, items, null, requestCode);
	}

	/** The list opened with requestCode is on screen. */
	public static boolean isShowed(int requestCode) {
		return instance != null && instance.requestCode == requestCode;
	}

	/** A list already on screen gives way to the new one. */
	private static void start(String title, int iconRes, Activity act, ArrayList<?> items, IStringResultListener listener, int requestCode) {
		// The old list is closed before the statics are replaced, so only one list is on screen.
		if (instance != null) instance.finish();
		ListAct.items = items;
		ListAct.listener = listener;
		Intent intent = new Intent(act, ListAct.class).putExtra(TITLE, title).putExtra(ICON, iconRes)
				.putExtra(REQUEST_CODE, requestCode);
		// Only non-negative codes go through startActivityForResult; a negative code there would
		// act as startActivity anyway.
		if (requestCode >= 0) act.startActivityForResult(intent, requestCode);
		else act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so isShowed reports this list as soon as it is created.
		instance = this;
		requestCode = getIntent().getIntExtra(REQUEST_CODE, -1);
		setCaption(getIntent().getStringExtra(TITLE));
		int icon = getIntent().getIntExtra(ICON, 0);
		// An icon of 0 means none; the support action bar may be missing, depending on the theme.
		if (icon > 0 && getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setIcon(icon);
		}

		ListView listView = new ListView(this);
		// The adapter shows its own copy of the list, and pick reads the static list by the same
		// position.
		listView.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, new ArrayList<Object>(items)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// simple_list_item_1 rows are TextViews whose text comes from each item's
				// toString; 0 clears an icon left on a recycled row by a ListItem.
				TextView row = (TextView) super.getView(position, convertView, parent);
				Object item = getItem(position);
				row.setCompoundDrawablesWithIntrinsicBounds(item instanceof TMDriverClasses.ListItem ? ((TMDriverClasses.ListItem) item).icon : 0, 0, 0, 0);
				return row;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pick(position, view);
			}
		});
		setContentView(listView);
	}

	private void pick(int position, View view) {
		// The ListView has no header, so the click position indexes items directly.
		Object item = items.get(position);
		// Example: the third row, with no codeReturn, gives "2".
		String code = String.valueOf(position);
		if (item instanceof TMDriverClasses.ListItem) {
			TMDriverClasses.ListItem listItem = (TMDriverClasses.ListItem) item;
			if (listItem.listener != null) listItem.listener.onClick(view);
			if (!Utils.isEmpty(listItem.codeReturn)) code = listItem.codeReturn;
		}
		// Copied before finish, so the callback below uses the listener this pick belongs to, even
		// if onDestroy has cleared the static field.
		IStringResultListener resultListener = listener;
		setResult(RESULT_OK, new Intent().putExtra("ListAct", code));
		finish();
		// Runs last, after the result is set and the screen has already been asked to close.
		if (resultListener != null) resultListener.onResult(code);
	}

	@Override
	protected void onDestroy() {
		// A newer list may already have replaced instance; clearing only our own keeps that list's
		// listener.
		if (instance == this) {
			instance = null;
			listener = null;
		}
		super.onDestroy();
	}
}
