/*
 * Holds the driver's shift state in static fields that every screen shares, and routes the
 * server's replies to them. Requests go out through Network. The replies come back through
 * setCurrentShift, setPlanShifts and setHistList, which replace the stored values and notify
 * whatever listeners or handlers the screens registered. Plan and history requests park a one-shot
 * Handler that is messaged once and cleared when the reply lands. startOrSelectShift,
 * requestShiftBuy and requestShiftHist use a handler that opens the plan or history screen only
 * after its data is stored.
 */
package ru.zenrenix.www.Storage.Shift;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.ShiftHistAct;
import ru.zenrenix.www.ui.ShiftPlanAct;

/**
 * The driver's shift: whether the driver is on shift, the current shift, the day's plan and the
 * history, with the shift requests to the server.
 */
public class ShiftManager {
    /**
     * Written only by setOnShift, which setCurrentShift also goes through.
     */
    private static boolean onShift = false;
    private static Shift currentShift = null;
    private static ShiftList planShifts = new ShiftList();
    private static ShiftList histList = new ShiftList();
    private static int planShiftBuyingId = 0;
    /** Server settings of the shift screen. */
    private static boolean visibleStartFinish = false;
    private static boolean canBuy = false;
    private static boolean visibleHist = false;

    /**
     * Each listener slot holds one receiver; registering again replaces the previous one, and null
     * stops the notices.
     */
    private static UpdateListener updateCurrentShiftAct;
    private static UpdateValueListener updateCurrentShiftListener;
    private static Handler updateHandlerHistAct;
    /** One-shot: told when the plan or the history comes. */
    private static Handler planShiftsHandler;
    /**
     * One-shot like planShiftsHandler, but for the history reply; updateHandlerHistAct, by
     * contrast, is messaged on every history reply.
     */
    private static Handler histShiftsHandler;

    public static boolean getOnShift() {
        return onShift;
    }

    /** The server's word whether the driver is on shift; Home and the shift button follow it. */
    public static void setOnShift(boolean onShift) {
        ShiftManager.onShift = onShift;
        // The value listener gets the flag boxed as a Boolean; the activity listener gets no
        // value, only the notice.
        if (updateCurrentShiftListener != null) updateCurrentShiftListener.update(onShift);
        if (updateCurrentShiftAct != null) updateCurrentShiftAct.update();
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

    /** The plan of that day (0 - today); the handler gets one message when it comes. */
    public static void requestPlanShiftsByDate(int daySec, Handler handler) {
        // Stored before the request is sent. A second request made before the reply replaces this
        // handler, so only the last one is messaged.
        planShiftsHandler = handler;
        Network.getInstance().sendShiftPlanReq(daySec);
    }

    public static void buyShiftAndOpenCurrentShiftAct(int shiftID) {
        // Only sends the buy request; MainActivity.myShift runs at once, without waiting for the
        // server's answer.
        Network.getInstance().sendBuyShift(shiftID);
        MainActivity.myShift();
    }

    public static void sellShift(int shiftID) {
        Network.getInstance().sendSellShift(shiftID);
    }

    /** The server starts the driver's shift; with none bought it sends today's plan to select from. */
    public static void startOrSelectShift() {
        // If the server answers with today's plan, this handler opens the plan screen. If it
        // starts the shift instead, that arrives through setCurrentShift, and the handler stays
        // set until the next plan reply.
        planShiftsHandler = showActHandler(true);
        Network.getInstance().sendStartOrSelectShift();
    }

    public static void offShift() {
        Network.getInstance().sendOffShift();
    }

    public static void requestShiftBuy() {
        requestPlanShiftsByDate(0, showActHandler(true));
    }

    public static void requestShiftHist() {
        histShiftsHandler = showActHandler(false);
        Network.getInstance().sendShiftHistReq();
    }

    /** The server's current shift (null - none) and the settings of the shift screen. */
    public static void setCurrentShift(Shift shift, boolean visibleStartFinish, boolean canBuy, boolean visibleHist, boolean onShift) {
        // All settings are stored before setOnShift fires the listeners, so they read the new
        // shift and settings together.
        currentShift = shift;
        ShiftManager.visibleStartFinish = visibleStartFinish;
        ShiftManager.canBuy = canBuy;
        ShiftManager.visibleHist = visibleHist;
        setOnShift(onShift);
    }

    public static void setPlanShifts(int daySec, ArrayList<Shift> shifts) {
        // Builds a new list rather than clearing the old one, so a ShiftList fetched earlier from
        // getPlanShifts keeps the previous day; screens must fetch it again after the message.
        planShifts = new ShiftList();
        planShifts.daySec = daySec;
        planShifts.addAll(shifts);
        // Messaged once and dropped; a plan that arrives with no request pending only replaces the
        // list.
        if (planShiftsHandler != null) {
            planShiftsHandler.sendEmptyMessage(0);
            planShiftsHandler = null;
        }
    }

    public static void setHistList(ArrayList<Shift> shifts) {
        histList = new ShiftList();
        histList.addAll(shifts);
        if (histShiftsHandler != null) {
            histShiftsHandler.sendEmptyMessage(0);
            histShiftsHandler = null;
        }
        // Messaged on every history reply, unlike the one-shot handler, so an open history screen
        // can refresh.
        if (updateHandlerHistAct != null) updateHandlerHistAct.sendEmptyMessage(0);
    }

    /** Opens the screen when the answer it shows comes. */
    private static Handler showActHandler(final boolean plan) {
        // new Handler() binds to the Looper of the calling thread, so these requests must start on
        // a thread that has one, such as the main thread; handleMessage runs there.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (plan) ShiftPlanAct.show(Core.getMainActivity());
                else ShiftHistAct.show(Core.getMainActivity());
            }
        };
    }
}
