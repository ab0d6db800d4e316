/*
 * Collects styled pieces in one SpannableStringBuilder. Captions are 85% size and grey, values are
 * bold unless secondType is off, and warnings are red and bold, followed by a blank line. Each
 * piece gets its spans over exactly its own characters, so styles don't leak into the next piece.
 * getSpannable hands out the live builder.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

/**
 * Builds a Spannable of two kinds of text: the first kind is a small caption, the second a bold
 * value (plain after setSecondType(false)); warnings are red and bold on lines of their own.
 */
public class TwoTypesText {
	private final Context context;
	private final SpannableStringBuilder builder = new SpannableStringBuilder();
	/**
	 * Read at each addSecond, so changing it affects only values added afterwards.
	 */
	private boolean secondType = true;

	public TwoTypesText(Context context) {
		this.context = context;
	}

	public void setSecondType(boolean secondType) {
		this.secondType = secondType;
	}

	public void addWarning(String text) {
		// The two line breaks end the warning's line and leave an empty one; they are red and bold
		// too.
		append(text + "\n\n", new ForegroundColorSpan(Color.RED), new StyleSpan(Typeface.BOLD));
	}

	public void addFirst(String text) {
		append(text, new RelativeSizeSpan(0.85f), new ForegroundColorSpan(Color.GRAY));
	}

	/** A caption on a new line. */
	public void addFirstWithOneCarryInStart(String text) {
		addFirst("\n" + text);
	}

	/** A caption from resources on a new line, with a colon and a line break after it. */
	public void addFirstWithCarryColon(int resId) {
		// For a string "Price" this gives "\nPrice:\n", all of it styled as a caption.
		addFirst("\n" + context.getString(resId) + ":\n");
	}

	public void addSecond(String text) {
		if (secondType) append(text, new StyleSpan(Typeface.BOLD));
		else append(text);
	}

	public void addSecond(int resId) {
		addSecond(context.getString(resId));
	}

	public Spannable getSpannable() {
		return builder;
	}

	private void append(String text, Object... spans) {
		if (text == null) return;
		int start = builder.length();
		builder.append(text);
		for (Object span : spans)
			builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
