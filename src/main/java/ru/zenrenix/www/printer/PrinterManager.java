/*
 * Holds the chosen printer's name and the after-print handler in static fields. more() picks the
 * printer and tells its listener; from then on isUsePrinter and isEnablePrint are true and the
 * button shows the printer's name. printBill logs the check and sends message 0 to the handler set
 * by setAfterPrintListener.
 */
package ru.zenrenix.www.printer;

import android.app.Activity;
import android.os.Handler;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.utils.Logger;

/**
 * A plain stand-in for the receipt printer, an outside device that can't be had here: the search
 * finds one stand-in printer, and a print writes the check to the log and is done at once. After a
 * print the listener gets msg.what 0 (1 would close the order).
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
		// The activity is not used; printing is enabled exactly when a printer has been chosen.
		return isUsePrinter();
	}

	public static String getMoreButtonText() {
		return isUsePrinter() ? printerName : Core.getString(R.string.s_search_printer);
	}

	/** поиск и выбор принтера; listener - после выбора */
	public static void more(Activity activity, UpdateListener listener) {
		// The name comes from a string resource, so isUsePrinter is true from this point on.
		printerName = activity.getString(R.string.s_printer_stand_in);
		if (listener != null)
			listener.update();
	}

	public static void printBill(Activity activity, Object check) {
		Logger.info("PrinterManager: printed\n" + check);
		// With no handler set, the print finishes without sending a message.
		if (afterPrintListener != null)
			afterPrintListener.sendEmptyMessage(0);
	}

	/** The stand-in prints at once, so there is nothing left to cancel. */
	public static void cancel() {
	}
}
