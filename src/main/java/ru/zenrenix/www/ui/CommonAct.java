/*
 * Each screen wraps its base context with the saved locale, and applies the saved theme before
 * super.onCreate so that the views inflated afterwards use it. Between onResume and onPause, each
 * screen registers itself in Core as the activity in front. The remaining helpers start
 * activities, place calls, and set visibility, text, the alarm button and blinking on views of the
 * content.
 */
package ru.zenrenix.www.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.LocaleManager;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.utils.Logger;

/**
 * Base of the app's screens: the theme and language from the settings, the screen in front for
 * Core, and the same view helpers as CommonFragment.
 */
public abstract class CommonAct extends AppCompatActivity {

	@Override
	protected void attachBaseContext(Context newBase) {
		// The context is wrapped before it is attached, so every resource lookup of the activity
		// uses the chosen locale.
		super.attachBaseContext(LocaleManager.setLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info("onCreate " + getClass());
		// The theme must be set before super.onCreate and setContentView; a theme set later would
		// not reach views already inflated.
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Core.setActivityOnFirstPlane(this);
	}

	@Override
	protected void onPause() {
		// The field is cleared only while Core still points at this activity, so a screen that has
		// already registered itself is left in place.
		if (Core.getActivityOnFirstPlane() == this) Core.setActivityOnFirstPlane(null);
		super.onPause();
	}

	/** Starts cls; false when it can't be started. */
	public static boolean show(Activity activity, Class<?> cls) {
		try {
			activity.startActivity(new Intent(activity, cls));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Dials phone, or opens the dialler with it while calls are not permitted. */
	public void call(String phone) {
		// ACTION_DIAL needs no permission and only fills in the number, while ACTION_CALL places
		// the call and needs CALL_PHONE.
		String action = Core.notPermission(Manifest.permission.CALL_PHONE) ? Intent.ACTION_DIAL : Intent.ACTION_CALL;
		try {
			startActivity(new Intent(action, Uri.parse("tel:" + phone)));
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public void setCaption(String caption) {
		setTitle(caption);
	}

	public void setCaption(int resId) {
		setTitle(resId);
	}

	/** Установка видим/невидим контрола
	 * @param id Идентификатор контрола
	 * @param visible <b>true</b> - сделать контрола видимый, <b>false</b> - сделать контрол невидимый
	 */
	public void setViewVisibility(int id, boolean visible) {
		setViewVisibility(findViewById(id), visible);
	}

	public void setViewVisibility(View view, boolean visible) {
		// GONE rather than INVISIBLE, so a hidden view takes no space. A null view is ignored, so
		// ids missing from a layout are allowed.
		if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Установка текста в компонентe TextView; the text may hold HTML tags. */
	public void setTextInTextView(int id, String text) {
		View view = findViewById(id);
		if (view instanceof TextView)
			((TextView) view).setText(text != null && text.contains("<") ? Html.fromHtml(text) : text);
	}

	/** The alarm button (R.id.alarmBtn) shows when the server allows alarms and raises one. */
	public void configureAlarmButton() {
		View button = findViewById(R.id.alarmBtn);
		setViewVisibility(button, ServerSettings.isAccessAlarmButton());
		// The click listener is set only when the layout has the button; the visibility call above
		// already ignores null.
		if (button != null)
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Core.alarm();
				}
			});
	}

	/** The button blinks until its animation is cleared. */
	public void setBlinkedInImgButton(View view) {
		if (view == null) return;
		// The alpha goes from 1 to 0.3 in 500 ms and then back again, so one blink takes 1 s and
		// repeats without end.
		Animation blink = new AlphaAnimation(1f, 0.3f);
		blink.setDuration(500);
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(Animation.INFINITE);
		view.startAnimation(blink);
	}
}
