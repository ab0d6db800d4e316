/*
 * Keeps one lazily created LoadingDialog per DialogType in a static EnumMap, so each request kind
 * shows and closes its own progress dialog independently, and the same kind always reuses one
 * instance.
 */
package ru.zenrenix.www;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.EnumMap;

import ru.zenrenix.www.utils.Logger;

/** A "loading" dialog while a server request is pending, one for each kind of request. */
public class LoadingDialog {

	public enum DialogType {
		OrderView, WaitConfirmOECOrder, OrderHist, ShiftPlan
	}

	private static final EnumMap<DialogType, LoadingDialog> instances = new EnumMap<>(DialogType.class);

	private ProgressDialog dialog = null;

	public static LoadingDialog getInstance(DialogType type) {
		LoadingDialog instance = instances.get(type);
		if (instance == null) {
			instance = new LoadingDialog();
			instances.put(type, instance);
		}
		return instance;
	}

	/** Replaces this kind's dialog if one is showing. */
	public void show(Context context) {
		// Closing first means a second show of the same kind never leaves the earlier dialog on
		// screen.
		close();
		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.s_loading));
		dialog.setCancelable(true);
		dialog.show();
	}

	/** Does nothing when nothing is shown. */
	public void close() {
		try {
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
		} catch (Exception e) {
			// the screen of the dialog is already gone
			Logger.error(e);
		}
		// Cleared even when dismiss threw, so the next close does nothing.
		dialog = null;
	}
}
