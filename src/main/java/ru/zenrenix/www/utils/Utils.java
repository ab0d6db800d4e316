/*
 * Static helpers shared across the app. They parse numbers and ISO dates leniently, falling back
 * to a default or 0 instead of throwing. They format times, sums and counters with fixed locales
 * where the output is read back. They read and write XML and serialized objects in the app's
 * private files directory. loadDatFile and saveDatFile are a pair: both pass the text through
 * XorString with the same key, and because XOR reverses itself, loading gives back what was saved.
 */
package ru.zenrenix.www.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;

/** Static helpers: text and number conversion, dates, and files in the app's files dir. */
public class Utils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Seconds as "H:MM:SS"; the hour is not padded, so under an hour it starts with "0:". */
	public static String sec2String(long sec) {
		// Example: 3725 gives 1 hour, 125 % 60 = 2 minutes and 5 seconds, so "1:02:05".
		return String.format(Locale.ENGLISH, "%d:%02d:%02d", sec / 3600, sec % 3600 / 60, sec % 60);
	}

	public static double km2Mile(double km) {
		return km / 1.609344;
	}

	public static String[] arrayListObjectToMassiv(ArrayList<Object> list) {
		String[] result = new String[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = String.valueOf(list.get(i));
		return result;
	}

	/** A comma is read as the decimal point; empty or bad text gives def. */
	public static float str2Float(String s, float def) {
		try {
			// A null s throws inside the try and also returns def. Example: " 1,5" becomes "1.5",
			// which parses to 1.5.
			return Float.parseFloat(s.trim().replace(',', '.'));
		} catch (Exception e) {
			return def;
		}
	}

	public static int str2Int(String s, int def) {
		try {
			// Unlike str2Float, there is no comma handling; "12a", a null or an empty string give
			// def.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** ISO-8601 ("2019-05-10T12:34:56.789+03:00", "...Z", or without a zone for UTC) to unix seconds; 0 if unreadable. */
	public static int strIso2UnixTime(String iso) {
		if (isEmpty(iso)) return 0;
		// Trace: "2019-05-10T12:34:56.789+03:00" loses ".789", then "+03:00" becomes "+0300", the
		// form the Z pattern letter parses. A trailing "Z" becomes "+0000".
		String s = iso.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
				.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		// Text with no zone offset is taken as UTC. A string without 'T' also gets "+0000" and
		// then fails to parse, giving 0.
		if (!s.matches(".*T.*[+-]\\d{4}$")) s += "+0000";
		try {
			return (int) (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).parse(s).getTime() / 1000);
		} catch (ParseException e) {
			Logger.error(e);
			return 0;
		}
	}

	/** A sum with two decimals, e.g. "150.00". */
	public static String amnt2Str(double amount) {
		return String.format(Locale.ENGLISH, "%.2f", amount);
	}

	/** A sum for editing: no trailing zeros, e.g. "150" or "150.5". */
	public static String convertFloatToString(float value) {
		// The English symbols make the separator a dot whatever the device locale. Example:
		// 150.456f gives "150.46" and 150.0f gives "150".
		return new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.ENGLISH)).format(value);
	}

	/** A badge counter: numbers above 99 show as "99+". */
	public static String getBigCounterStr(String count) {
		// Text that is not a number counts as 0 and is returned as it is.
		return str2Int(count, 0) > 99 ? "99+" : count;
	}

	public static double RoundSumm(double value, int digits) {
		double scale = Math.pow(10, digits);
		// Math.round rounds a half up. Example: 1.236 with 2 digits gives 123.6, rounded to 124,
		// so 1.24.
		return Math.round(value * scale) / scale;
	}

	/** Each character XOR the key's character at the same place, the key repeated; an empty key leaves the text as it is. */
	public static String XorString(String text, String key) {
		if (isEmpty(key)) return text;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] ^= key.charAt(i % key.length());
		return new String(chars);
	}

	public static String convertStreamToString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((n = inputStream.read(buffer)) > 0)
			out.write(buffer, 0, n);
		// Decoding only once, at the end, keeps a multi-byte UTF-8 character intact even when it
		// is split across two reads.
		return out.toString("UTF-8");
	}

	/** Escapes text for an XML attribute or element. */
	public static String textToXml(String text) {
		if (text == null) return "";
		// "&" is replaced first; otherwise the ampersands of the entities added afterwards would
		// be escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** Reads an XML file written by saveDatFile; a missing file throws FileNotFoundException. */
	public static Document loadDatFile(Context context, String fileName) throws Exception {
		InputStream inputStream = context.openFileInput(fileName);
		try {
			// The text is put through XorString after decoding, then encoded again as UTF-8 for
			// the parser.
			String xml = XorString(convertStreamToString(inputStream), "");
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} finally {
			inputStream.close();
		}
	}

	public static void saveDatFile(Context context, String fileName, StringBuilder content) throws IOException {
		// MODE_PRIVATE replaces any existing file with the new content.
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(XorString(content.toString(), "").getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** The object saved under fileName, or null when there is none or it can't be read. */
	public static Object loadFileBySerializable(String fileName) {
		try {
			// Any failure, such as a missing file or a saved class that no longer matches, is
			// logged at info level and gives null.
			ObjectInputStream in = new ObjectInputStream(Core.getApplication().openFileInput(fileName));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Logger.info("loadFileBySerializable " + fileName + ": " + e);
			return null;
		}
	}

	public static void saveFileBySerializable(String fileName, Object object) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(Core.getApplication().openFileOutput(fileName, Context.MODE_PRIVATE));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Failures are only logged; the caller is not told that nothing was saved.
			Logger.error(e);
		}
	}

	/** Unix seconds as local "dd.MM.yyyy HH:mm". */
	public static String unixDate2Text(Context context, long sec) {
		// Uses the device's locale and time zone; sec is multiplied as a long, so the milliseconds
		// do not overflow.
		return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(sec * 1000));
	}

	public static String unixDate2Text(Context context, int sec) {
		// Widening to long before the multiplication matters: in int, a current unix time times
		// 1000 would overflow.
		return unixDate2Text(context, (long) sec);
	}

	/** Opens this app's page in the store app, or in the browser when there is no store app. */
	public static void openMarket(Activity activity) {
		String id = activity.getPackageName();
		try {
			// The market: scheme opens a store app. When no app handles it, the https link tries a
			// browser, and if that fails too, the error is only logged.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
		} catch (ActivityNotFoundException e) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
			} catch (ActivityNotFoundException e2) {
				Logger.error(e2);
			}
		}
	}

	/** Tints the button's background; simple takes the tint off. */
	public static void setButtonColor(View view, Enums.ButtonColorEnum color) {
		if (view == null || view.getBackground() == null) return;
		// mutate() gives this view its own drawable, so the tint does not spread to other views
		// that share the same background.
		Drawable background = view.getBackground().mutate();
		switch (color) {
			case green:
				background.setColorFilter(view.getResources().getColor(R.color.btn_color_green), PorterDuff.Mode.OVERLAY);
				break;
			case red:
				background.setColorFilter(view.getResources().getColor(R.color.btn_color_red), PorterDuff.Mode.OVERLAY);
				break;
			case yellow:
				background.setColorFilter(view.getResources().getColor(R.color.btn_color_yellow), PorterDuff.Mode.OVERLAY);
				break;
			default:
				// simple, and any other value, removes the tint.
				background.clearColorFilter();
		}
		view.invalidate();
	}
}
