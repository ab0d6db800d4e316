package ru.zenrenix.www.printer;

import android.app.Activity;
import android.os.Handler;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;

/**
 * The receipt printer (an outside device). After a print the listener gets msg.what 1 when
 * the order is to be closed.
 */
public class PrinterManager {
	/** имя выбранного принтера, null - принтер не выбран */
	private static String printerName = null;
	private static Handler afterPrintListener;

	public static void setAfterPrintListener(Handler handler) {
		afterPrintListener = handler;
	}

	public static boolean isUsePrinter() {
		return printerName != null;
	}

	public static boolean isEnablePrint(Activity activity) {
		return isUsePrinter();
	}

	public static String getMoreButtonText() {
		return isUsePrinter() ? printerName : Core.getString(R.string.s_search_printer);
	}

	/** поиск и выбор принтера; listener - после выбора */
	public static void more(Activity activity, UpdateListener listener) {
		throw new UnsupportedOperationException("gap");
	}

	public static void printBill(Activity activity, Object check) {
		throw new UnsupportedOperationException("gap");
	}

	public static void cancel() {
		throw new UnsupportedOperationException("gap");
	}
}
