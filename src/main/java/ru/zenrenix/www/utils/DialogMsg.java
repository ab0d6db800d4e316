/*
 * Wraps AlertDialog and DatePickerDialog behind small listener interfaces, so callers get one
 * callback per dialog instead of wiring each button. Every variant shows the dialog at once. Most
 * variants send the negative button through dialog.cancel(), so Cancel, Back and a tap outside all
 * reach the same cancel listener and report one negative result. Private builders (question,
 * spinner, edit) do the shared work and return or finish the shown dialog. Overloads turn string
 * resource ids into text through str, which maps ids of 0 or below to null.
 */
package ru.zenrenix.www.utils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.Calendar;

/** Message, question, list, edit and date dialogs; each answer goes to a listener. */
public class DialogMsg {

	public interface IDialogQuestionListener {
		void onResult(boolean confirmed);
	}

	/** confirmed false and pos -1 on cancel. Returning false keeps a list without an OK button open. */
	public interface IDialogSpinnerListener {
		boolean onResult(boolean confirmed, int pos);
	}

	public interface IDialogEditListener {
		void onResult(boolean confirmed, String text);
	}

	/** unixDate: the picked day's local midnight in unix seconds. */
	public interface IDialogDatePickerListener {
		void onResult(boolean ok, int unixDate);
	}

	public interface IDialogThreeListener {
		void onPositive();

		void onNeutral();

		void onNegative();
	}

	private final Context context;

	public DialogMsg(Context context) {
		this.context = context;
	}

	/**
	 * A 0 or negative id gives null instead of a resource lookup, so callers can pass 0 or -1 for
	 * "no text".
	 */
	private String str(int resId) {
		return resId > 0 ? context.getString(resId) : null;
	}

	/**
	 * Not cancelable, so the dialog closes only through OK, and the listener only ever receives
	 * true. A null listener is allowed.
	 */
	public void showMessageWithOk(int titleRes, String msg, final IDialogQuestionListener listener) {
		new AlertDialog.Builder(context).setTitle(titleRes).setMessage(msg).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onResult(true);
					}
				}).show();
	}

	public void showMessageWithOkAndCancel(int titleRes, String msg, IDialogQuestionListener listener) {
		question(str(titleRes), msg, context.getString(android.R.string.ok), context.getString(android.R.string.cancel), listener);
	}

	public void showMessageWithOkAndCancel(int titleRes, String msg, int okRes, IDialogQuestionListener listener) {
		question(str(titleRes), msg, str(okRes), context.getString(android.R.string.cancel), listener);
	}

	public void showMessageWithOkAndCancel(int titleRes, String msg, int okRes, int cancelRes, IDialogQuestionListener listener) {
		question(str(titleRes), msg, str(okRes), str(cancelRes), listener);
	}

	/** iconRes -1: no icon. */
	public void showMessageWithOkAndCancel(int titleRes, int msgRes, int iconRes, int okRes, int cancelRes, IDialogQuestionListener listener) {
		AlertDialog dialog = question(str(titleRes), str(msgRes), str(okRes), str(cancelRes), listener);
		// The icon is set on the already shown dialog, which question returns for this purpose; an
		// iconRes of 0 also gives no icon.
		if (iconRes > 0) dialog.setIcon(iconRes);
	}

	/**
	 * OK reports true; Cancel only cancels, so the single false comes from onCancel, whatever way
	 * the dialog was cancelled. The shown dialog is returned so overloads can change it
	 * afterwards.
	 */
	private AlertDialog question(String title, String msg, String ok, String cancel, final IDialogQuestionListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onResult(true);
					}
				})
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null) listener.onResult(false);
					}
				}).show();
	}

	/**
	 * Unlike question, the listener is called without a null check, so it must not be null.
	 * Cancel, like Back, goes through cancel() to onNegative.
	 */
	public void showMessageWithOkMoreAndCancel(String title, String msg, String ok, String more, String cancel, final IDialogThreeListener listener) {
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) listener.onPositive();
				else if (which == DialogInterface.BUTTON_NEUTRAL) listener.onNeutral();
				else dialog.cancel();
			}
		};
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(ok, click).setNeutralButton(more, click).setNegativeButton(cancel, click)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onNegative();
					}
				}).show();
	}

	/** A tap on an item picks it. */
	public void showSpinner(String title, String[] items, IDialogSpinnerListener listener) {
		spinner(title, items, null, -1, false, listener);
	}

	/** selected -1: nothing marked. */
	public void showSpinner(int titleRes, String[] items, int selected, IDialogSpinnerListener listener) {
		spinner(str(titleRes), items, null, selected, false, listener);
	}

	public void showSpinner(String title, ListAdapter adapter, IDialogSpinnerListener listener) {
		spinner(title, null, adapter, -1, false, listener);
	}

	/** A tap marks an item, OK picks it. */
	public void showSpinnerWithOkCancel(String title, String[] items, IDialogSpinnerListener listener) {
		spinner(title, items, null, -1, true, listener);
	}

	private void spinner(String title, String[] items, ListAdapter adapter, int selected, final boolean withOk,
						 final IDialogSpinnerListener listener) {
		// A one-element array lets the anonymous listeners below update the marked position. It
		// starts at selected, so OK with no tap reports the preselected item, or -1 when nothing
		// was marked.
		final int[] checked = {selected};
		DialogInterface.OnClickListener itemClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checked[0] = which;
				// Without an OK button a tap reports at once, and the dialog closes only when the
				// listener returns true. With OK, a tap only marks the item.
				if (!withOk && listener.onResult(true, which)) dialog.dismiss();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onResult(false, -1);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		// When an adapter is given, items is ignored.
		if (adapter != null) builder.setSingleChoiceItems(adapter, selected, itemClick);
		else builder.setSingleChoiceItems(items, selected, itemClick);
		if (withOk)
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reports whatever checked[0] holds, which can still be -1 if nothing was
					// marked or tapped.
					listener.onResult(true, checked[0]);
				}
			});
		builder.show();
	}

	/** OK stays disabled while the text is shorter than minLength; maxLength 0 = no limit. */
	public void showEditWithDisablePositive(String title, String msg, String text, final int minLength, int maxLength,
											IDialogEditListener listener) {
		EditText edit = createEdit(text, InputType.TYPE_CLASS_TEXT);
		if (maxLength > 0) edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		// getButton returns the button only after the dialog is shown, so the enabling happens
		// here, after edit() has called show(). Example: with minLength 3 and text "ab", OK stays
		// disabled until a third character is typed.
		final Button ok = edit(title, msg, edit, listener).getButton(DialogInterface.BUTTON_POSITIVE);
		ok.setEnabled(edit.length() >= minLength);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Deleting text back below minLength disables OK again.
				ok.setEnabled(s.length() >= minLength);
			}
		});
	}

	/** A decimal number. */
	public void showEditNumDec(String title, String text, IDialogEditListener listener) {
		// The text comes back as a string, and the caller parses it (for example with
		// Utils.str2Float).
		edit(title, null, createEdit(text, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL), listener);
	}

	private EditText createEdit(String text, int inputType) {
		EditText edit = new EditText(context);
		edit.setInputType(inputType);
		edit.setText(text);
		return edit;
	}

	private AlertDialog edit(String title, String msg, final EditText edit, final IDialogEditListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setView(edit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onResult(true, edit.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel also hands over the current text, with confirmed false.
						listener.onResult(false, edit.getText().toString());
					}
				}).show();
	}

	public void showDatePicker(int titleRes, final IDialogDatePickerListener listener) {
		// The picker opens on today's date in the device's time zone.
		Calendar now = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				Calendar date = Calendar.getInstance();
				// clear() resets the time fields, so the result is local midnight of the picked
				// day. The month is 0-based in both DatePicker and Calendar, so it passes through
				// unchanged.
				date.clear();
				date.set(year, month, dayOfMonth);
				listener.onResult(true, (int) (date.getTimeInMillis() / 1000));
			}
		}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(titleRes);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel reports 0 as the date.
				listener.onResult(false, 0);
			}
		});
		dialog.show();
	}
}
