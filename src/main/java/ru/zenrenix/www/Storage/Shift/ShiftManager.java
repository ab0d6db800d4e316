package ru.zenrenix.www.Storage.Shift;

import android.content.Context;
import android.os.Handler;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;

/**
 * The driver's shift: whether the driver is on shift, the current shift, the day's plan and the
 * history, with the shift requests to the server.
 */
public class ShiftManager {
    private static boolean onShift = false;
    private static Shift currentShift = null;
    private static ShiftList planShifts = new ShiftList();
    private static ShiftList histList = new ShiftList();
    private static int planShiftBuyingId = 0;
    /** Server settings of the shift screen. */
    private static boolean visibleStartFinish = false;
    private static boolean canBuy = false;
    private static boolean visibleHist = false;

    private static UpdateListener updateCurrentShiftAct;
    private static UpdateValueListener updateCurrentShiftListener;
    private static Handler updateHandlerHistAct;

    public static boolean getOnShift() {
        return onShift;
    }

    /** The server's word whether the driver is on shift; Home and the shift button follow it. */
    public static void setOnShift(boolean onShift) {
        ShiftManager.onShift = onShift;
        if (updateCurrentShiftListener != null) updateCurrentShiftListener.update(onShift);
        Core.updateHomeFragment();
    }

    public static boolean isVisibleStartFinish() {
        return visibleStartFinish;
    }

    public static boolean isCanBuy() {
        return canBuy;
    }

    public static boolean isVisibleHist() {
        return visibleHist;
    }

    public static String getCurrentShiftText(Context context) {
        return currentShift != null ? currentShift.name : context.getString(R.string.s_not_shift);
    }

    public static ShiftList getPlanShifts() {
        return planShifts;
    }

    public static ShiftList getHistList() {
        return histList;
    }

    public static void setUpdateCurrentShiftAct(UpdateListener listener) {
        updateCurrentShiftAct = listener;
    }

    /** The listener gets the on-shift flag as a Boolean, at once and on each change. */
    public static void setUpdateCurrentShiftListener(UpdateValueListener listener) {
        updateCurrentShiftListener = listener;
        if (listener != null) listener.update(onShift);
    }

    public static void setUpdateHandlerHistAct(Handler handler) {
        updateHandlerHistAct = handler;
    }

    public static void setPlanShiftBuyingId(int shiftID) {
        planShiftBuyingId = shiftID;
    }

    public static void requestPlanShiftsByDate(int daySec, Handler handler) {
        throw new UnsupportedOperationException("gap");
    }

    public static void buyShiftAndOpenCurrentShiftAct(int shiftID) {
        throw new UnsupportedOperationException("gap");
    }

    public static void sellShift(int shiftID) {
        throw new UnsupportedOperationException("gap");
    }

    public static void startOrSelectShift() {
        throw new UnsupportedOperationException("gap");
    }

    public static void offShift() {
        throw new UnsupportedOperationException("gap");
    }

    public static void requestShiftBuy() {
        throw new UnsupportedOperationException("gap");
    }

    public static void requestShiftHist() {
        throw new UnsupportedOperationException("gap");
    }
}
