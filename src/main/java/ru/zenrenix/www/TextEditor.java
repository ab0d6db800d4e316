/*
 * Fluent builder: each append returns this, so calls chain. getSpannable returns the builder
 * itself, so later appends still show in it.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

/** Builds a Spannable of small text pieces and line breaks. */
public class TextEditor {
	private static final float SMALL = 0.85f;
	private final Activity activity;
	private final SpannableStringBuilder builder = new SpannableStringBuilder();

	public TextEditor(Activity activity) {
		this.activity = activity;
	}

	public TextEditor appendSmall(int resId) {
		return appendSmall(activity.getString(resId));
	}

	public TextEditor appendSmall(String text) {
		// Null or empty text adds nothing and sets no span.
		if (text == null || text.isEmpty()) return this;
		int start = builder.length();
		builder.append(text);
		// With EXCLUSIVE_EXCLUSIVE, text appended right after this piece doesn't grow the span, so
		// it stays at normal size; small means 85%.
		builder.setSpan(new RelativeSizeSpan(SMALL), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}

	public TextEditor br() {
		builder.append("\n");
		return this;
	}

	public Spannable getSpannable() {
		return builder;
	}
}
