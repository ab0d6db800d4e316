/*
 * Keeps the bill as an ordered list of name/value pairs. configureView turns them into one
 * inflated row each in a LinearLayout, replacing its old children. addQrCode appends an image view
 * to a layout.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;

/** Lines of the order's bill (a tariff item and its sum), shown under the totals. */
public class Bill {
	/**
	 * Insertion order is display order; duplicate names are kept as separate rows.
	 */
	private final ArrayList<String[]> lines = new ArrayList<>();

	public void add(String name, String value) {
		lines.add(new String[]{name, value});
	}

	public void clear() {
		lines.clear();
	}

	/** Each line as {name, value}. */
	public ArrayList<String[]> getLines() {
		return lines;
	}

	/** Rebuilds the layout: one row per line. */
	public void configureView(Activity activity, LinearLayout layout) {
		// Cleared first, so calling this again after add or clear shows exactly the current lines.
		layout.removeAllViews();
		for (String[] line : lines) {
			View row = activity.getLayoutInflater().inflate(R.layout.row_order_info, layout, false);
			((TextView) row.findViewById(R.id.tv_name)).setText(line[0]);
			((TextView) row.findViewById(R.id.tv_text)).setText(line[1]);
			layout.addView(row);
		}
	}

	public void addQrCode(LinearLayout layout, Context context, Bitmap qrCode) {
		ImageView image = new ImageView(context);
		image.setImageBitmap(qrCode);
		image.setAdjustViewBounds(true);
		// Full width, wrap height and adjustViewBounds together scale the image to the layout's
		// width while keeping its aspect ratio.
		layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}
