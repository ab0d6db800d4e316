/*
 * Acts as the process-wide hub of the driver app, holding most runtime state in static fields and
 * linking the bound TMService, the main activity, the network layer, orders and the UI.
 * startService binds and starts TMService; once it connects, startAppAndConnect runs the one-time
 * startup in setStartUp and then opens the server connection. setStartUp installs the crash
 * logger, pushes the network state, builds the popup animations, starts the free-order timer and
 * wires up Zello. Screens register listeners and handlers that the update methods call when
 * parking, balance, connection or taximeter data change. Messages go to an in-app screen or toast
 * in the foreground, and to StandOutWrapper overlays or toasts when the app is in the background.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.Storage.RefusalReasons.RefusalReason;
import ru.zenrenix.www.Storage.RefusalReasons.RefusalReasonManager;
import ru.zenrenix.www.Storage.RefusalReasons.RefusalReasons;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.Storage.Tariff.TariffStorage;
import ru.zenrenix.www.fcm.FCMManager;
import ru.zenrenix.www.interfaces.FinishActivityListener;
import ru.zenrenix.www.interfaces.IOnClickListener;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.ParkingOrder;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.obdii.OBDManager;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.standout.StandOutWrapper;
import ru.zenrenix.www.ui.AlarmAct;
import ru.zenrenix.www.ui.AuthorizationAct;
import ru.zenrenix.www.ui.CommonAct;
import ru.zenrenix.www.ui.DriverAlarmAct;
import ru.zenrenix.www.ui.DriverReleaseTimeAct;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.MessageAct;
import ru.zenrenix.www.ui.OnBoardAct;
import ru.zenrenix.www.ui.OrdersListAct;
import ru.zenrenix.www.ui.ProfileAct;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.TMNotification;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.zello.ZelloManager;

public class Core {

	/**
	 * Id of the order whose cancellation is in progress, or -1 when none. The refusal dialogs set
	 * it. It is reset when the server answers a current-order refusal, right after a prior-order
	 * refusal, or when the comment dialog is dismissed for a current order.
	 */
	public static int sDriverCancelOrderId 		= -1;

	/**
	 * Copied from the latest cancelOrder call and read later by refuseOrder and the comment dialog
	 * callback. A second cancelOrder before a dialog is answered therefore changes how the earlier
	 * answer is sent.
	 */
	private static boolean isPriorOrder			= false;

	/**
	 * Volatile so the double-checked locking in getInstance never sees a half-built Core.
	 */
	private static volatile Core instance;

	/**
	 * Read by showSelectBorderType, which refuses to start a border trip while this is false.
	 */
	public static boolean connectionConfirmed	= false;

	private static boolean secondStart			= true;

	private static int crewsListParkId			= 0;

	public static boolean isRushHour 			= false;

	/**
	 * Replaced as a whole, together with crewsListParkId, by setParkingCrews; getParkingCrews
	 * hands out this live list itself.
	 */
	private static ArrayList<TMDriverClasses.CarListItem> crewsList	= new ArrayList<TMDriverClasses.CarListItem>();

	/**
	 * Starts as an empty object. calcTimeForDriverRelease fills in its destination and remaining
	 * seconds, and getReleaseBtnText reads it.
	 */
	private static TMDriverClasses.DriverRelease driverRelease	= new TMDriverClasses.DriverRelease();

	/**
	 * Built by createAnimation during the first startup, so it is null until then.
	 */
	private static Animation inPopupBottomAnim;

	private static Animation outPopupBottomAnim;

	/**
	 * Kept so that stopService can unbind the same connection that startService bound.
	 */
	private static ServiceConnection sConn;

	private TMDriverApplication application;

	private TMService tmService;

	private MainAct mainActivity;

	/**
	 * The registered parking screen's handler; it gets message 0 for a full refresh and 1 for each
	 * per-second tick of the block countdown.
	 */
	private static Handler refreshParkingsHandler;

	private static boolean driverBlock			= false;

	/**
	 * Wall-clock time in ms when the current driver block ends; only meaningful while driverBlock
	 * is true.
	 */
	private static long driverBlockTo			= 0;

	/**
	 * True until startAndLoadApp runs setStartUp. A login error with authorization-before-start
	 * sets it back to true so that the next start repeats the one-time setup.
	 */
	private static boolean startUp				= true;

	private static FinishActivityListener finishTaximeterListener;

	private static UpdateListener updateMainActivityListener;

	private static UpdateListener updateHomeListener;

	private static UpdateListener updateParkListener;

	private static UpdateListener updateBalanceListener;

	private static ResultListener connectStatusListener;

	private static UpdateListener updateCombinedOrder;

	private static UpdateListener updateCombinedList;

	/**
	 * Created in the static block at class load; setDriverBlock starts and stops it on each change
	 * of block state.
	 */
	private static EverySecTimer driverBlockTimer;

	/**
	 * -1 means the last authorization succeeded (see getSuccessAuth). The initial -2 is neither
	 * success nor an error code, so the first sayAuthError call always differs from it.
	 */
	private static int lastAuthErrorCode	= -2;

	/**
	 * Passed to the connection status listener together with the network state number.
	 */
	private static String lastauthErrorStr	= "";

	private static double driverBalanceSum	= 0;

	public static boolean needUpdateGoogleService = false;

	/**
	 * Used by checkConnectOBD as the dialog parent in preference to the main activity.
	 */
	private static Activity activityOnFirstPlane = null;

	private static OrdersListAct ordersListAct;

	/**
	 * Set while the on-board device dialog is open, so repeated checks do not stack dialogs.
	 */
	private static boolean showCheckConnectOBDDialog;

	private static TMDriverClasses.NotifyFreeOrdersOptions notifyFreeOrdersOptions = new TMDriverClasses.NotifyFreeOrdersOptions();
	/**
	 * Computed only by updateFreeOrdersNotifyOptionsChanged; the timer task does nothing while it
	 * is false.
	 */
	private static boolean isTimerFreeOrders = false;

	/**
	 * Orders outside any parking; replaced by setParkingInfo and scanned by the free-order
	 * notifier.
	 */
	public static ParkingItem ordersWOParkParking = new ParkingItem();
	public static ParkingItem freePriorOrdersParking = new ParkingItem();

	private static boolean isShowHomeFragment = true;

	private static String dispPhone;
	/**
	 * This list object is never replaced, only cleared and refilled under its own lock, so it can
	 * serve as the monitor in setParkingList and in the notifier.
	 */
	private static List<ParkingItem> parkingList = new ArrayList<ParkingItem>();

	/**
	 * Milliseconds added to the device clock to get server time; for example, a delta of 1500 puts
	 * server time 1.5 s ahead.
	 */
	private static long serverTimeDelta = 0;
	private static Intent intentTMService;
	private static Timer freeOrdersNotifyTimer = new Timer();
	private static boolean isStartFreeOrdersNotifyTimer = false;
	/**
	 * Uses uptime rather than the wall clock, so changing the device time does not shift the
	 * notification periods.
	 */
	private static long lastFreePriorOrdersNotifyTime = SystemClock.uptimeMillis();
	private static long lastFreeCurOrdersNotifyTime = SystemClock.uptimeMillis();

	/**
	 * Set once by closeApplication.
	 */
	private static boolean isClosedApp = false;
	/**
	 * Checked first by getCurrentCrewStateText and overrides any crew state text.
	 */
	private static boolean crewBlockedByBalanceLimit = false;
  	private static boolean crewBlockedByNoCoords = false;
  	/**
  	 * Current parking id, or -1 for none.
  	 */
  	private static int myParking = -1;
  	/**
  	 * Holds an alarm raised while in the background so checkTaskOnShowActivity can show it in the
  	 * activity later; cleared once shown in the foreground.
  	 */
  	private static Bundle driverAlarmInfoBundle;
  	/**
  	 * A push message bundle delivered with the main activity; checkTaskOnShowActivity consumes it
  	 * once and then clears it.
  	 */
  	private static Bundle mainActBundle;

	/**
	 * Runs on the Timer thread every 2 s, after a 100 ms delay, once setStartUp schedules it. It
	 * works only while the timer flag and options are on and the server is connected; the per-kind
	 * periods are enforced in configureFreeOrderNotification.
	 */
	private static TimerTask freeOrdersNotify = new TimerTask() {
		@Override
		public void run() {
			if (isTimerFreeOrders && notifyFreeOrdersOptions!= null && notifyFreeOrdersOptions.use && Network.getInstance().isConnectionServer())
				configureFreeOrderNotification(notifyFreeOrdersOptions);
		}
	};

	/**
	 * The handler that was the default before setStartUp installed exceptionHandler; it may be
	 * null.
	 */
	private static Thread.UncaughtExceptionHandler defaultExceptionHandler;
	private static Thread.UncaughtExceptionHandler exceptionHandler =  new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread t, Throwable e) {
			StringBuilder str = new StringBuilder();
			for (int i = 0; i < e.getStackTrace().length; i++){
				str.append(e.getStackTrace()[i].getClassName());
				str.append(".");
				str.append(e.getStackTrace()[i].getMethodName());
				str.append(": ");
				str.append(e.getStackTrace()[i].getLineNumber());
				str.append(" ");
			}
			Logger.error("Неперехваченная ошибка: " + str + " " + e.getMessage());
			// With no earlier handler, the exception is only logged here.
			if (defaultExceptionHandler != null)
				defaultExceptionHandler.uncaughtException(t, e);
		}
	};

	/**
	 * Created without a Looper argument, so it runs on the thread that loaded Core; posting to it
	 * from any thread runs showTaximeter there.
	 */
	public static Handler showTaximeterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showTaximeter();
		}
	};

	public static boolean isClosedApp(){
		return isClosedApp;
	}

	public static void setMainActBundle(Bundle bundle) {
		mainActBundle = bundle;
	}

	public static void setActivityOnFirstPlane(Activity act){
		activityOnFirstPlane = act;
	}

	public static Activity getActivityOnFirstPlane(){
		return activityOnFirstPlane;
	}

	/**
	 * Stores the id in PayGateAPI and then reloads its settings, using the main activity as
	 * context.
	 */
	public static void setMarketCrewId(String id){
		PayGateAPI.setMarketCrewId(id);
		PayGateAPI.loadSettings(getMainActivity());
	}

  public static void setOrdersListAct(OrdersListAct act){
    ordersListAct = act;
  }

  /**
   * Finishes the registered orders list screen if there is one, drops the reference, and removes
   * the park order handlers.
   */
  public static void closeOrdersListAct() {
    if (ordersListAct != null)
      ordersListAct.finish();
    setOrdersListAct(null);
    Orders.deleteAllParkOrdersHandler();
  }

  /**
   * Because && binds tighter than ||, the driver counts as on an order when the taximeter is in
   * the border state or when a current order exists. For example, no service but a current order
   * gives false. Any exception is logged and reported as not on an order.
   */
  public static boolean isNotOnOrder(){
    try {
      boolean isInOrder = getTMService() != null
              && getTaximeterData() != null
              && getTaximeterData().getOrderState().isBorder()
              || Orders.getCurrentOrder() != null;
      return !isInOrder;
    } catch (Exception ex) {
      Logger.error(ex);
      return true;
    }
  }

	/**
	 * Null before setMainActivity and after closeApplication; many callers here check for that
	 * first.
	 */
	public static MainAct getMainActivity(){
		return getInstance().mainActivity;
	}

	public static void setMainActivity(MainAct activity){
		getInstance().mainActivity = activity;
	}

	public static TMDriverApplication getApplication(){
		return getInstance().application;
	}

	public static void setApplication(TMDriverApplication application){
		getInstance().application = application;
	}

	/**
	 * Creates the singleton lazily; the second null check inside the lock stops two threads from
	 * each creating one.
	 */
	public static Core getInstance(){
		Core core = instance;
		if(core == null){
			synchronized(Core.class){
				core = instance;
				if (core == null){
					instance = core = new Core();
				}
			}
		}
		return core;
	}

	public static TMDriverClasses.DriverRelease getDriverRelease() {
		return driverRelease;
	}

	public static void setDriverRelease(TMDriverClasses.DriverRelease driverRelease) {
		Core.driverRelease = driverRelease;
	}

	/**
	 * Picks the destination: the point already stored in driverRelease if it has coordinates,
	 * otherwise the last point of the order route, which is then saved. It requests a route from
	 * the GPS position to that point. It returns true once the request is sent, not once the time
	 * is known; the result is sent to the server asynchronously and a failed route is ignored. It
	 * needs a bound TMService.
	 */
	public static boolean calcTimeForDriverRelease(Context context)
	{
		RoutePoint gpsPoint = new RoutePoint(getTMService().getGPSLocationManager().getGeoPoint(), "");
		RoutePoint routePoint;

		if (driverRelease != null && driverRelease.isNotEmptyCoords()) {
			routePoint = driverRelease.routePoint;
		} else {
			RoutePoints route = Core.getOrderRoute();

			if (route.size() == 0) {
				Core.showToast(R.string.route_not_enough_coordinate);
				return false;
			}

			// The last route point is the trip destination; it is cached in driverRelease so later
			// calls reuse it.
			routePoint = route.get(route.size() - 1);
			driverRelease.routePoint = routePoint;
		}

		// Both ends need real coordinates, or the route request would be meaningless.
		if (routePoint == null || routePoint.isEmptyCoords() || gpsPoint.isEmptyCoords()) {
			Core.showToast(R.string.route_not_enough_coordinate);
			return false;
		}

		RoutePoints points = new RoutePoints();
		points.add(gpsPoint);
		points.add(routePoint);

		RouteManager.getInstance().calcFullRoute(context, points, new RouteManager.IRouteReceiver() {
			@Override
			public void success(RoutePoints route) {
				if (driverRelease != null && driverRelease.routePoint != null) {
					// Converts route minutes to seconds; for example, 12 minutes gives 720. The
					// null checks cover driverRelease being replaced while the route was computed.
					driverRelease.setSecondsLeft(route.timeInMinute * 60);
					Network.getInstance().sendDriverRelease(driverRelease);
				}
			}

			@Override
			public void failed() {
			}
		});
		// The toast confirms the request only; the release time reaches the server later, from the
		// success callback.
		Core.showToast(R.string.route_request_send);
		return true;
	}

	/**
	 * Builds the release button label: the "free" text plus, while time remains, a second line
	 * with the countdown. Below 3600 s the first "0:" is removed from the formatted time; from an
	 * hour up the full string is kept.
	 */
	public static String getReleaseBtnText() {
		String text = getString(R.string.s_free);
		long sec = getDriverRelease().getSecondsLeft();
		if (sec > 0) {
			String timer = sec < 3600 ? Utils.sec2String(sec).replaceFirst("0:", "") : Utils.sec2String(sec);
			text += "\n" + timer;
		}
		return text;
	}

	public static void setLastAuthErrorCode(int errorCode){
		lastAuthErrorCode = errorCode;
	}

	/**
	 * True only after resetLastAuthErrorCode has set the code to -1.
	 */
	public static boolean getSuccessAuth(){
		return lastAuthErrorCode == -1;
	}

	private static void setLastAuthErrorStr(String errStr){
		lastauthErrorStr = errStr;
	}

	private static boolean isCrewBlockedByBalanceLimit(){
		return crewBlockedByBalanceLimit;
	}

	public static void setCrewBlockedByBalanceLimit(boolean blocked){
		crewBlockedByBalanceLimit = blocked;
	}

	private static boolean isCrewBlockedByNoCoords(){
		return crewBlockedByNoCoords;
	}

	public static void setCrewBlockedByNoCoords(boolean blocked){
		crewBlockedByNoCoords = blocked;
	}

	public static int getCrewsListParkId(){
		return crewsListParkId;
	}

	/**
	 * The contents are copied into the existing list, so later changes to the caller's list do not
	 * show here.
	 */
	public static void setParkingCrews(ArrayList<TMDriverClasses.CarListItem> crews, int parkID){
		crewsList.clear();
		crewsList.addAll(crews);
		crewsListParkId = parkID;
	}

	public static ArrayList<TMDriverClasses.CarListItem> getParkingCrews(){
		return crewsList;
	}

	public static void setRefreshParkingHandler(Handler handler){
		refreshParkingsHandler = handler;
	}

	public static void updateRefreshParkingHandler(){
		if (refreshParkingsHandler != null)
			refreshParkingsHandler.sendEmptyMessage(0);
	}

	/**
	 * Uses the main activity as dialog parent; when it is null, no reason dialogs are shown.
	 */
	public static synchronized void cancelOrder(int orderID, boolean isPriorOrder, boolean isCancelFromQueue){
		cancelOrder(getMainActivity(), orderID, isPriorOrder, isCancelFromQueue);
	}

	public static double getDriverBalanceSum() {
		return driverBalanceSum;
	}

	/**
	 * Stores the new balance and notifies the balance screen, if one is registered.
	 */
	public static void setDriverBalanceSum(double balanceSum) {
		Core.driverBalanceSum = balanceSum;
		updateBalance();
	}

	private static void updateBalance() {
		if (updateBalanceListener != null)
			updateBalanceListener.update();
	}

	/**
	 * Calls the listener at once so a newly registered screen shows the current balance.
	 */
	public static void setUpdateBalanceListener(UpdateListener listener) {
		updateBalanceListener = listener;
		updateBalance();
	}

	/**
	 * Sends the cancellation through one of three paths. Prior orders get the reason dialog when
	 * reasons are required and an activity exists; otherwise they are refused with reason 0 and no
	 * comment. Queued orders are cancelled directly without any dialog. For the current order, the
	 * dialog appears only once its GPRS state number is above 0. If the id matches no current
	 * order, only the order view is closed. The warning toast when disconnected does not stop the
	 * request.
	 */
	public static synchronized void cancelOrder(final Activity activity, final int orderID, final boolean isPriorOrder, boolean isCancelFromQueue){
		if (Network.getInstance().getConnectionServerState() == Enums.NetworkStateEnum.disconected)
			showToastLong(getString(R.string.s_say_disp_notif), 0);
		Core.isPriorOrder = isPriorOrder;
		if (isPriorOrder){
			if (RefusalReasonManager.getInstance().isNeedShowReasonsDialog() && activity != null){
				showRefusalReasonsDialog(activity, orderID);
			}else {
				refuseOrder(orderID, 0, "");
			}
		}else{
			if (isCancelFromQueue){
				Network.getInstance().sendCancelOrder(false, orderID, 0, "");
				// The queued item is moved to the rejected list and stamped with the server-time
				// cancellation state, so the list shows it as cancelled by the driver.
				OrderListItem item = Orders.getQueueOrderList().getByID(orderID);
				if (item != null){
					Orders.addRejectOrderListItem(item);
					item.gprsState = Enums.GPRSOrderStateEnum.CancelledDrv;
					item.gprsStateTime = getServerCurrentTimeMillis();
				}
				Orders.closeOrderView();
				return;
			}
			if (Orders.getCurrentOrder() != null && orderID == Orders.getCurrentOrder().id) {
				if (Orders.getCurrentOrder().gprsState.getNumber() > 0 && RefusalReasonManager.getInstance().isNeedShowReasonsDialog() && activity != null){
					showRefusalReasonsDialog(activity, orderID);
				} else {
          sDriverCancelOrderId = orderID;
          refuseOrder(orderID, 0, "");
        }
			} else
				Orders.closeOrderView();
		}
	}

	/**
	 * Sets sDriverCancelOrderId only after a confirmed, in-range choice. A reason that needs a
	 * comment opens a second dialog; otherwise it refuses at once with the reason id and an empty
	 * comment.
	 */
	private static void showRefusalReasonsDialog(final Activity activity, final int id){
		final RefusalReasons reasons = RefusalReasonManager.getInstance().getRefusalReasons();
		String title = getString(R.string.select_refusal_reason);
		new DialogMsg(activity).showSpinnerWithOkCancel(title, reasons.stringArray(),
    new DialogMsg.IDialogSpinnerListener() {
      @Override
      public boolean onResult(boolean confirmed, int pos) {
        if (confirmed && pos > -1 && pos < reasons.size()) {
          final RefusalReason reason = reasons.get(pos);
          Core.sDriverCancelOrderId = id;
          if (reason.needComment) {
            showRefusalReasonCommentDialog(activity, reason);
          } else {
            refuseOrder(sDriverCancelOrderId, reason.id, "");
          }
        }
        return confirmed;
      }
    });
	}

	/**
	 * The refusal goes out only if the comment is confirmed. If it is dismissed, a current-order
	 * cancellation clears sDriverCancelOrderId, while a prior-order one leaves it set.
	 */
	private static void showRefusalReasonCommentDialog(Activity activity, final RefusalReason reason){
		String title = getString(R.string.select_refusal_reason, reason.name);
		new DialogMsg(activity).showEditWithDisablePositive(getString(R.string.order_str_comment), title, "", 1, 0,
		new DialogMsg.IDialogEditListener() {
			@Override
			public void onResult(boolean confirmed, final String text) {
				if (confirmed)
					refuseOrder(sDriverCancelOrderId, reason.id, text);
        else if (!isPriorOrder)
          Core.sDriverCancelOrderId = -1;
			}
		});
	}

	/**
	 * Sends the cancel request. For a current order it marks the order cancelled by the driver,
	 * stamps it with server time, and clears sDriverCancelOrderId when the server answers. For a
	 * prior order it clears the id at once. This path dereferences Orders.getCurrentOrder(), so a
	 * current order must exist when isPriorOrder is false.
	 */
	private static void refuseOrder(int orderID, int refId, String comment){
		Network.getInstance().sendCancelOrder(isPriorOrder, orderID, refId, comment);
		if (!isPriorOrder) {
			Orders.getCurrentOrder().gprsState = Enums.GPRSOrderStateEnum.CancelledDrv;
			Orders.getCurrentOrder().gprsStateTime = getServerCurrentTimeMillis();
			Network.getInstance().setOrderRefuseHandler(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					sDriverCancelOrderId = -1;
				}
			});
		} else
			sDriverCancelOrderId = -1;

		// Installed for both kinds. When the server confirms a prior-order cancellation, this
		// shows a toast and closes the order view.
		Network.getInstance().setPriorOrderCancelDrvHandler(new Handler() {
      @Override
      public void handleMessage(Message msg) {
        showToastLong(getString(R.string.order_pre_cancel), 0);
        Orders.closeOrderView();
      }
    });
	}

	/**
	 * Pushes the current state to the new listener at once.
	 */
	public static void setConnectStatusListener(ResultListener listener){
		connectStatusListener = listener;
		updateConnectStatus();
	}

	/**
	 * Reports the network state number together with the latest authorization error text.
	 */
	private static void updateConnectStatus(){
		if (connectStatusListener != null)
			connectStatusListener.onResult(Network.getInstance().getConnectionServerState().getNumber(), lastauthErrorStr);
	}

	private static boolean getStartUp(){
		return startUp;
	}

	/**
	 * The one-time startup step, reached through startAndLoadApp. The guard before capturing the
	 * default handler keeps it from saving exceptionHandler itself as the previous handler, which
	 * would make the handler call itself.
	 */
	private static void setStartUp(){
		startUp = false;
		// Uncaught exceptions are logged, then handed to the previous default handler, which ends
		// the app as before.
		if (Thread.getDefaultUncaughtExceptionHandler() != exceptionHandler)
			defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		// Feeds the current state number to networkStateUpdateHandler, so the notification icon
		// and status listener match the connection right away.
		networkStateUpdateHandler.sendEmptyMessage(Network.getInstance().getConnectionServerState().getNumber());
		createAnimation();
		// Timer.scheduleAtFixedRate throws IllegalStateException if the same TimerTask is
		// scheduled twice, so the flag allows only one schedule per process.
		if (!isStartFreeOrdersNotifyTimer) {
			freeOrdersNotifyTimer.scheduleAtFixedRate(freeOrdersNotify, 100, 2000);
			isStartFreeOrdersNotifyTimer = true;
		}
		Preferences.setZelloPrefWasChangedHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// перезалогиниваемся в Zello при смене настроек Zello
        			ZelloManager.getInstance().signInZello();
			}
		});
		// Signs in to Zello now if it is enabled; the handler above handles later settings
		// changes.
		if (Preferences.useZello()){
			ZelloManager.getInstance().signInZello();
		}
	}

	/**
	 * Treats msg.what equal to the connected number as online and any other value as offline. It
	 * picks the old or new icon depending on whether the device runs KitKat (API 19) or earlier,
	 * then updates the status listener and the main notification.
	 */
	public static Handler networkStateUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			int iconID;
			int deviceSdk = android.os.Build.VERSION.SDK_INT;
			if (msg.what == Enums.NetworkStateEnum.connected.getNumber()) {
				iconID = deviceSdk <= Build.VERSION_CODES.KITKAT ? R.drawable.icon1_old : R.drawable.icon1;
				Logger.debug("networkstate connected");
			} else {
				iconID = deviceSdk <= Build.VERSION_CODES.KITKAT ? R.drawable.icon0_old : R.drawable.icon0;
				Logger.debug("networkstate disconnected");
			}
			updateConnectStatus();
			TMNotification.showMain(getTMService(), iconID);
		}
	};

	/**
	 * Maps queue request result codes to toasts: 0 shows nothing, 1 to 4 have their own texts, and
	 * any other value shows the generic failure.
	 */
	public static Handler ordersQueueHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					return;
				case 1:
					showToast(R.string.order_queue_result_code_1);
					break;
				case 2:
					showToast(R.string.order_queue_result_code_2);
					break;
				case 3:
					showToast(R.string.order_queue_result_code_3);
					break;
				case 4:
					showToast(R.string.order_queue_result_code_4);
					break;
				default:
					showToast(R.string.order_queue_failed);
			}
		}
	};

  /**
   * Loads the stored tariffs, shifts, driver messages, order times, crew states and sound rules.
   */
  public static void loadData(){
		TariffStorage.load();
		TariffShifts.load();
		DrvMessages.loadMessages(getApplication());
		Orders.loadOrderTimes();
		CrewStates.load();
		SoundStorage.loadSound();
		SoundStorage.loadSoundPlayRule();
	}

  /**
   * Clears the server-loaded data. It needs a bound TMService, since attributes, zones and city
   * ranges live there.
   */
  public static void clearData(){
		TariffStorage.clearTariffs();
		TariffShifts.clearShifts();
		getTMService().getAttributesStorage().clearAttributes();
		getTMService().getZonesStorage().clearZones();
		getTMService().getCityRanges().clearCityRanges();
		News.clearNews();
		MarketsStorage.clearMarketData();
	}

	/**
	 * Popup slide animations of 200 ms each: "in" moves from one parent height below to its place,
	 * and "out" moves from its place down by one parent height.
	 */
	private static void createAnimation(){
		inPopupBottomAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inPopupBottomAnim.setDuration(200);
		outPopupBottomAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
		outPopupBottomAnim.setDuration(200);
	}

	public static void setIsShowHomeFragment(boolean isShow){
		isShowHomeFragment = isShow;
	}

	/**
	 * Shows each error code only once, until the code changes. For example, code 3 shows the
	 * failure prefix plus the blocked text for 10 s. Code 255 replaces the prefix, and code 6
	 * shows the prefix alone. Code 1 with authorization-before-start takes its own path: it stops
	 * the network and opens the login screen 1 s later, and it returns before storing the code, so
	 * a repeated code 1 repeats this.
	 */
	public static void sayAuthError(int errorCode){
		if (lastAuthErrorCode != errorCode) {
			String errorStr = getString(R.string.authorization_failed);
			switch (errorCode) {
				case 1:
					errorStr += getString(R.string.login_or_pass_incorrect);
					if (Preferences.getAuthBeforeStart()){
						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// Reset so the next successful start runs the one-time setup
								// again.
								startUp = true;
								if (getMainActivity() != null)
									AuthorizationAct.show(getMainActivity());
								Core.showToast(R.string.login_or_pass_incorrect);
							}
						};
						handler.sendEmptyMessageDelayed(0, 1000);
						Network.getInstance().stop();
						return;
					}
					break;
				case 2:
					errorStr += getString(R.string.you_fired);
					break;
				case 3:
					errorStr += getString(R.string.you_blocked);
					break;
				case 4:
					errorStr += getString(R.string.your_car_deleted_from_db);
					break;
				case 5:
					errorStr += getString(R.string.you_crew_deleted_from_db);
					break;
				case 6:
					break;
				case 7:
					errorStr += getString(R.string.no_shift);
					break;
				case 8:
					errorStr += getString(R.string.db_not_found_your_crew);
					break;
				case 9:
					errorStr += getString(R.string.db_not_found_your_car);
					break;
				case 10:
					errorStr += getString(R.string.connections_limiting);
					break;
				case 11:
					errorStr += getString(R.string.driver_deleted);
					break;
				case 255:
					errorStr = getString(R.string.your_version_dont_support);
					break;
				default:
					errorStr += getString(R.string.unknown_error);

			}
			setLastAuthErrorStr(errorStr);
			if (lastAuthErrorCode != errorCode){
				lastAuthErrorCode = errorCode;
				showMessage(errorStr, 10);
			}
		}
	}

	/**
	 * Plays the refusal sound and shows the cancellation 1 s after the call. The handler is
	 * created on the calling thread, which therefore needs a Looper.
	 */
	public static void sayCancelOrderDisp(){
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				SoundWrapper.getInstance().playEvent(SoundEvents.RefuseOrder);
				showSystemMessage(getString(R.string.s_new_message), getString(R.string.order_canceled));
			}
		};
		handler.sendEmptyMessageDelayed(0, 1000);
	}

  public static void sayOrderPreGet(){
    showMessage(R.string.order_pre_get, 3);
  }

  /**
   * Chooses the "completed successfully" or plain "completed" text by the flag, then plays the
   * same sound as a refusal.
   */
  public static void sayCurOrderFinishedByDisp(final boolean isFinishedOrder){
    showSystemMessage(getString(R.string.s_new_message), getString(isFinishedOrder ? R.string.order_has_been_completed_successfully : R.string.order_has_been_completed));
    SoundWrapper.getInstance().playEvent(SoundEvents.RefuseOrder);
  }

	/**
	 * Called from the Timer thread. Periods are in seconds and elapsed uptime is divided with
	 * integer division: with the last time at 10 000 ms and a period of 30, time 39 500 gives 29
	 * (skipped) and 40 000 gives 30 (notify). The timestamp advances even when the driver is on an
	 * order and the notice is suppressed, so the next check waits a full period. Both kinds add to
	 * one text and one order list, so at most one combined message is shown.
	 */
	private static void configureFreeOrderNotification(TMDriverClasses.NotifyFreeOrdersOptions opt) {
		long curUpTime = SystemClock.uptimeMillis();

		ArrayList<ParkingOrder> availableParkingOrders = new ArrayList<ParkingOrder>();
		StringBuilder parkOrders = new StringBuilder();

		if (opt.isNotifyFreeOrders() && ((curUpTime - lastFreeCurOrdersNotifyTime)/1000) >= opt.freeOrdersPeriod){
			lastFreeCurOrdersNotifyTime = curUpTime;
      if (opt.notifyFreeOrdersIfOnOrder || isNotOnOrder()) {
        ordersWOParkParking.configureFreeOrdersNotification(parkOrders,	availableParkingOrders);
        synchronized (parkingList) {
          for (int i = 0; i < parkingList.size(); i++)
            parkingList.get(i).configureFreeOrdersNotification(parkOrders, availableParkingOrders);
        }
      }
		}

		if (opt.isNotifyFreePriorOrders() && ((curUpTime - lastFreePriorOrdersNotifyTime)/1000) >= opt.freePriorOrdersPeriod) {
			lastFreePriorOrdersNotifyTime = curUpTime;
      if (opt.notifyFreePriorOrdersIfOnOrder || isNotOnOrder())
			freePriorOrdersParking.configureFreeOrdersNotification(parkOrders, availableParkingOrders);
		}

		// Announces only if some parking actually added orders.
		if (!availableParkingOrders.isEmpty())
			sayNewOrders(Core.getString(R.string.free_order) + parkOrders.toString(), availableParkingOrders);
	}

	/**
	 * A display period of -1 turns off the message but still plays the free-order sound. Tapping
	 * the message requests the listed orders and opens the orders list with code -5, but only if
	 * the server allows requesting orders.
	 */
	public static void sayNewOrders(String name, final ArrayList<ParkingOrder> orders){
		final int freeOrderShowMessagePeriod = Preferences.getFreeOrderShowMessagePeriod();
		if (!Utils.isEmpty(name) && freeOrderShowMessagePeriod != -1){
			showMessage(name, freeOrderShowMessagePeriod, new IOnClickListener() {
				@Override
				public void onClick() {
					if (ServerSettings.isCanRequestOrder() && orders != null && !orders.isEmpty()){
						Network.getInstance().sendRequestOrderById(orders);
						Orders.openOrdersListAct(-5, Core.getMainActivity());
					}
				}
			});
		}
		SoundWrapper.getInstance().playEvent(SoundEvents.FreeOrder);
	}

	/**
	 * Replaces the options and parking objects but does not recompute the timer flag;
	 * updateFreeOrdersNotifyOptionsChanged must be called for new options to take effect.
	 */
	public static void setParkingInfo(TMDriverClasses.NotifyFreeOrdersOptions notifyFreeOrdersOptions, ParkingItem ordersWOPark, ParkingItem freePriorOrdersParking) {
		Core.notifyFreeOrdersOptions = notifyFreeOrdersOptions;
		Core.ordersWOParkParking = ordersWOPark;
		Core.freePriorOrdersParking = freePriorOrdersParking;
		updateHomeFragment();
	}

	public static void setUpdateMainActivityListener(UpdateListener listener) {
		updateMainActivityListener = listener;
	}

	public static void updateMainActivity() {
		if (updateMainActivityListener != null)
			updateMainActivityListener.update();
	}

	/**
	 * Tells whether a main screen listener is registered, not whether the mainActivity field is
	 * set.
	 */
	public static boolean mainActivityIsNull(){
		return updateMainActivityListener == null;
	}

	public static void setUpdateHomeListener(UpdateListener listener) {
		updateHomeListener = listener;
	}

	public static void updateHomeFragment() {
		if (updateHomeListener != null)
			updateHomeListener.update();
	}

	/**
	 * Returns an empty string when the application is not set yet or the lookup throws, so callers
	 * never get null from it.
	 */
	public static String getString(int resId){
		if (Core.getApplication() != null){
			try {
				return Core.getApplication().getString(resId);
			}catch (Exception ex){
				Logger.error(ex);
				return "";
			}
		}
		return "";
	}

	/**
	 * Same fallbacks as the one-argument form; args are formatted into the resource string.
	 */
	public static String getString(int resId, Object... args){
		if (Core.getApplication() != null){
			try {
				return Core.getApplication().getString(resId, args);
			}catch (Exception ex){
				Logger.error(ex);
				return "";
			}
		}
		return "";
	}

	/**
	 * Returns false when there is no application or the lookup fails.
	 */
	public static boolean getBoolean(int resId){
		if (Core.getApplication() != null){
			try {
				return Core.getApplication().getResources().getBoolean(resId);
			}catch (Exception ex){
				Logger.error(ex);
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns def when there is no application or the lookup fails.
	 */
	public static int getInt(int resId, int def){
		if (Core.getApplication() != null){
			try {
				return Core.getApplication().getResources().getInteger(resId);
			}catch (Exception ex){
				Logger.error(ex);
				return def;
			}
		}
		return def;
	}

	/**
	 * Returns null when there is no application or the lookup fails.
	 */
	public static Drawable getDrawable(int resId){
		if (Core.getApplication() != null){
			try {
				return Core.getApplication().getResources().getDrawable(resId);
			}catch (Exception ex){
				Logger.error(ex);
				return null;
			}
		}
		return null;
	}

	public static void showMessage(String message){
		showMessage(message, 0, null);
	}

	/**
	 * showSecond is how long the message screen stays up; 0 is passed by the public overloads.
	 */
	private static void showMessage(String message, int showSecond){
		showMessage(message, showSecond, null);
	}

	public static void showMessage(int resourceId){
		showMessage(resourceId, 0);
	}

	private static void showMessage(int resourceId, int showSecond){
		showMessage(getString(resourceId), showSecond, null);
	}

	/**
	 * Does nothing but log when there is no main activity or the message is empty. In the
	 * background it falls back to a long centred toast; in the foreground it opens MessageAct with
	 * the duration and an optional button listener.
	 */
	public static void showMessage(String message, int showSecond, final IOnClickListener imButtonClickListener) {
		Logger.debug(message + " delay " + showSecond);
		if (getMainActivity() == null || Utils.isEmpty(message))
			return;
		if (isApplicationBroughtToBackground())
			showToastLong(message, 0);
		else
			MessageAct.show(Core.getMainActivity(), message, showSecond, imButtonClickListener);
	}

	public static void showProfile(Activity activity){
		ProfileAct.show(activity);
	}

	/**
	 * Applies the changed order to the taximeter 100 ms later, on the calling thread's Looper. It
	 * announces the change only when the change text is not empty and the taximeter has not
	 * terminated.
	 */
	static void setOrderChangedDataInTaximeter(final OrderListItem order, final StringBuilder orderChangesText){
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (isTaximeterNotNull()) {
					TaximeterData td = getTaximeterData();
					td.updateOrderData(order);
					if (!TextUtils.isEmpty(orderChangesText.toString()) && !td.isTerminated())
						sayCurrentOrderWasChange(orderChangesText);
				}
			}
		};
		handler.sendEmptyMessageDelayed(0, 100);
	}

	private static void sayCurrentOrderWasChange(StringBuilder orderChangesText){
		// Shown for 3 s with the change text under a heading line.
		showSystemMessage(getString(R.string.s_new_message), getString(R.string.current_order_info_update) + ":\n " + orderChangesText.toString(), 3);
		SoundWrapper.getInstance().playEvent(SoundEvents.InternalMessage);
	}

	/**
	 * Marks authorization as successful, lifts any driver block (which stops the countdown timer)
	 * and clears the error text shown in the status.
	 */
	public static void resetLastAuthErrorCode(){
		lastAuthErrorCode = -1;
		setDriverBlock(false, 0);
		setLastAuthErrorStr("");
	}

	/**
	 * Turns the timer on only when the options are in use and at least one kind of notice is
	 * enabled. Both timestamps restart at now, so the first notice comes a full period later.
	 */
	public static void updateFreeOrdersNotifyOptionsChanged() {
		if (notifyFreeOrdersOptions == null) return;
		isTimerFreeOrders = notifyFreeOrdersOptions.use && (notifyFreeOrdersOptions.isNotifyFreePriorOrders() || notifyFreeOrdersOptions.isNotifyFreeOrders());
		lastFreePriorOrdersNotifyTime = SystemClock.uptimeMillis();
		lastFreeCurOrdersNotifyTime = SystemClock.uptimeMillis();
	}

	public static void sayAnotherDriver(){
		showToast(R.string.you_no_time);
	}

	public static void sayCantGetOrderOnBreak(){
		showToast(R.string.nee_free_state);
	}

	public static void sayAuthCollision(){
		showToast(R.string.your_id_already_used);
	}

	/**
	 * Stores the flag after the toast, so isRushHour always matches the last announcement.
	 */
	public static void sayRushHour(boolean isRush){
		showToast(isRush ? R.string.peak_hour_on : R.string.peak_hour_off);
		isRushHour = isRush;
		SoundWrapper.getInstance().playEvent(SoundEvents.InternalMessage);
	}

	public static void showToast(int textID){
		showToastLong(getString(textID), 0);
	}

	public static void showToast(String text){
		showToastLong(text, 0);
	}

	/**
	 * gravity is -1 for top, 0 for centre, 1 for bottom.
	 */
	public static void showToastLong(int textID, int gravity){
		showToastLong(getString(textID), gravity);
	}

	/**
	 * Dereferences the main activity without a check, so it must be set. The toast is built on the
	 * UI thread and shown at the top.
	 */
	public static void showToastNewMessage(final String text) {
		Core.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = new Toast(Core.getMainActivity());
				View layout = Core.getMainActivity().getLayoutInflater().inflate(R.layout.toast_new_message, (ViewGroup)Core.getMainActivity().findViewById(R.id.toast_layout_root));
				((TextView) layout.findViewById(R.id.tv_caption)).setText(R.string.s_new_message);
				((TextView) layout.findViewById(R.id.tv_text)).setText(text);
				toast.setView(layout);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Posts to the UI thread. The font theme picks the normal or large layout, and gravity values
	 * other than -1, 0 or 1 keep the toast's default position. Only a NullPointerException raised
	 * while posting is caught here, not one inside the Runnable.
	 */
	public static void showToastLong(final String text, final int gravity){
		if (getMainActivity() == null)
			return;
		Logger.debug("Toast: " + text);
		try {
			getMainActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = new Toast(Core.getMainActivity());
					int layout_id = Preferences.isNormFontTheme() ? R.layout.toast : R.layout.toast_large;
					View layout = Core.getMainActivity().getLayoutInflater().inflate(layout_id, (ViewGroup) Core.getMainActivity().findViewById(R.id.toast_layout_root));
					((TextView) layout.findViewById(R.id.text)).setText(text);
					toast.setView(layout);
					toast.setDuration(Toast.LENGTH_LONG);
					if (gravity == -1)
						toast.setGravity(Gravity.TOP, 0, 0);
					else if (gravity == 0)
						toast.setGravity(Gravity.CENTER, 0, 0);
					else if (gravity == 1)
						toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
				}
			});
		}catch (NullPointerException e){
			Logger.error(e);
		}
	}

	/**
	 * Shows the Zello sender's image, name and status at the bottom of the screen; any failure
	 * while posting is logged.
	 */
	public static void showZelloToast(final int imageID, final String displayName, final String status) {
		final Activity activity = getMainActivity();
		if (activity == null)
			return;
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = new Toast(activity);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					LayoutInflater inflater = activity.getLayoutInflater();
					View layout = inflater.inflate(R.layout.zello_message_info, (ViewGroup)activity.findViewById(R.id.toast_layout_root));

					ImageView image = (ImageView) layout.findViewById(R.id.message_image);
					image.setImageResource(imageID);

					TextView msgFrom = (TextView) layout.findViewById(R.id.message_name);
					msgFrom.setText(displayName);
					TextView msgText = (TextView) layout.findViewById(R.id.message_status);
					msgText.setText(status);
					toast.setView(layout);
					toast.show();
				}
			});
		}catch (Exception e){
			Logger.error(e);
		}
	}

	public static void setDispPhone(String phone){
		dispPhone= phone;
	}

	/**
	 * Copies under the list's own lock, so the Timer thread never sees a half-filled list. Screens
	 * are refreshed only while on shift.
	 */
	public static void setParkingList(List<ParkingItem> list){
		synchronized (parkingList) {
			parkingList.clear();
			parkingList.addAll(list);
		}
		if (ShiftManager.getOnShift())
			updateParking();
	}

	/**
	 * Calls the new listener at once so the screen shows current parking data.
	 */
	public static void setUpdateParkListener(UpdateListener listener){
		updateParkListener = listener;
		if (listener != null)
			listener.update();
	}

	public static List<ParkingItem> getParkingList(){
		return parkingList;
	}

	/**
	 * Counts the orders the driver can take across all parkings; the list is read without its
	 * lock.
	 */
	public static int getParkingOrdersCount(){
		int count = 0;
		List<ParkingItem> parkings = getParkingList();
		for (int i = 0; i < parkings.size(); i++){
			ParkingItem pi = parkings.get(i);
			ParkingOrder[] pos = pi.orders;
			for (int j = 0; j < pos.length; j++)
				if (pos[j].canGet)
					count++;
		}
		return count;
	}

	/**
	 * Linear search by id; returns null when no parking has that id.
	 */
	private static ParkingItem getParkingItemByParkId(final int parkId){
		if (parkingList != null){
			for (ParkingItem parkingItem : parkingList) {
				if (parkId == parkingItem.id)
					return parkingItem;
			}
		}
		return null;
	}

	public static boolean isCarsInParkingByParkId(final int parkId){
		ParkingItem item = getParkingItemByParkId(parkId);
		if (item == null) // если не пришла инфа о паркинге то считаем что машины есть
			return true;
		return item.isCars();
	}

	public static boolean isCarsInCurrParkingByParkId(){
		return isCarsInParkingByParkId(Orders.currentParkId);
	}

	/**
	 * Refreshes the home screen, sends 0 (full refresh) to the parking handler, and notifies the
	 * parking listener, skipping any that are not registered.
	 */
	public static void updateParking(){
		updateHomeFragment();
		if (refreshParkingsHandler != null)
			refreshParkingsHandler.sendEmptyMessage(0);
		if (updateParkListener != null)
			updateParkListener.update();
	}

	/**
	 * Stores the id and refreshes screens only while on shift.
	 */
	public static void setMyParking(int myParkID){
		myParking = myParkID;
		if (ShiftManager.getOnShift())
			updateParking();
	}

	public static int getCurrentParkingId(){
		return myParking;
	}

	/**
	 * Unlike most state here this is an instance field, reached through getInstance().
	 */
	public int myParkingPosition = -1;
	public void setMyParkingPosition(int position){
		myParkingPosition = position;
		if (ShiftManager.getOnShift())
			updateParking();
	}
	public int getMyParkingPosition(){
		return  myParkingPosition;
	}

	/**
	 * Priority order: balance block, missing-coordinates block, the current crew state name, then
	 * the taximeter's border or on-order text. When there is no crew state, getTaximeterData
	 * throws if the service is not bound. Debuggable builds append an order state label and the
	 * app version, and the result is trimmed.
	 */
	public static String getCurrentCrewStateText(){
		// При блокировке на балансе показываем надпись "Вы заблокированы": "Лимит баланса"
		if (isCrewBlockedByBalanceLimit())
			return getString(R.string.you_blocked) + "\n" + getString(R.string.limit_balance);
		if (isCrewBlockedByNoCoords())
			return getString(R.string.you_blocked) + "\n" + getString(R.string.no_coords);
		String crewStateText = "";
		CrewState currentState = CrewStates.getCurrentCrewState();
		if (currentState != null)
			crewStateText = currentState.name;
		else if (getTaximeterData().isExistOrder())
			crewStateText = getString(getTaximeterData().getOrderState().isBorder() ? R.string.menu_border : R.string.on_order);

		// FLAG_DEBUGGABLE is set for debug builds, which get the extra diagnostic text below.
		final boolean isDebuggable = (0 != (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		if (isDebuggable && isTaximeterNotNull()) {
			switch (getTaximeterData().getOrderState()) {
				case None:
					crewStateText += getString(R.string.st_1);
					break;
				case NewOrder:
					crewStateText += getString(R.string.st_1);
					break;
				case Confirmed:
					crewStateText += getString(R.string.st_2);
					break;
				case Accepted:
					crewStateText += getString(R.string.st_3);
					break;
				case AtPlace:
					crewStateText += getString(R.string.st_4);
					break;
				case Inside:
					crewStateText += getString(R.string.st_5);
					break;
				case Border:
					crewStateText += getString(R.string.st_6);
					break;
			}
			crewStateText += getString(R.string.app_version);
		}
		return crewStateText.trim();
	}

  public static boolean isDebuggable(){
    return 0 != (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
  }

  /**
   * Opens the order view only when the taximeter has an order state other than None and the app is
   * in the foreground.
   */
  public static void showCurrentOrder() {
    if (isTaximeterNotNull() && !getTaximeterData().getOrderState().isNone() && !isApplicationBroughtToBackground())
      MainActivity.order();
  }

  /**
   * Open combined order or list screens take precedence and are refreshed instead. Without
   * taximeter order data nothing happens, and nothing is reopened while a taximeter screen is
   * registered through its finish listener.
   */
  public static synchronized void showTaximeter(){
    if (isShowCombinedInfo()){
      updateCombinedInfo();
      return;
    }
    if (!isTaximeterNotNull() || getTaximeterData().getOrderData() == null)
      return;
    if (getMainActivity() != null && !isShowTaximeterActivity())
      showTaximeter(getMainActivity());
  }

  /**
   * A terminated taximeter shows the bill. Otherwise the taximeter fragment is shown, but only
   * when the fragment manager mode is active.
   */
  public static void showTaximeter(Activity activity){
    if (getTaximeterData().getState().isTerminated())
      Orders.showBill();
    else{
      if (MainActivity.isUseFragmentManager())
        Orders.showTaximeter();
    }
  }

  public static boolean isShowingOrder(){
    return Orders.isShowingOrder();
  }

  /**
   * Order of steps: notify the server unless skipSend is set, log, switch to Inside, stop the
   * waiting timer, re-initialise the meter, and refresh the display.
   */
  public static void insideOrder(boolean skipSend){
    if (isTaximeterNotNull()){
      if (!skipSend)
        Network.getInstance().sendInside();
      if (getTaximeterData().isUseSystemLog())
        getTaximeterData().addLog("Core.insideOrder(): state=Inside", false);
      getTaximeterData().setOrderState(Enums.OrderState.Inside);
      getTaximeterData().stopWaiting();
      getTaximeterData().init();
      showTaximeter();
    }
  }

  public static void makeDispCall(){
    makeDispCall(null);
  }

  /**
   * The order creator's phone list takes precedence. Otherwise the dispatcher is dialled. Both go
   * through act, or the main activity when act is null. Without a dispatcher phone nothing happens.
   */
  public static void makeDispCall(CommonAct act){
    // Relies on a bound TMService. In the phone list branch the list is shown over act, or over
    // the main activity when act is null.
    if (getTaximeterData().isCanCallCreatorTaxiPhone())
      openDispPhoneList(act == null ? getMainActivity() : act);
    else if (isNotEmptyDispPhone() && act == null)
      getMainActivity().call(dispPhone);
    else if (isNotEmptyDispPhone())
      act.call(dispPhone);
  }

  /**
   * When the creator's phone may be called, offers a choice; otherwise it asks the server at once
   * to connect driver and client.
   */
  public static void connectFromOrderViewAct(Activity activity){
    if (getTaximeterData().isCanCallCreatorTaxiPhone())
      openClientAndDispPhoneList(activity);
    else
      connectClientAndDrive();
  }

  public static boolean isNotEmptyDispPhone(){
    return !Utils.isEmpty(dispPhone);
  }

  /**
   * Lists the order creator's phone and dials whatever the driver picks through the given
   * activity. Errors, such as a missing service, are only logged.
   */
  private static void openDispPhoneList(final CommonAct activity){
    try {
      ArrayList<TMDriverClasses.ListItem> items = new ArrayList<TMDriverClasses.ListItem>();
      String creatorPhoneText = getString(R.string.s_call_market_order) + ": \n" + getTaximeterData().getCreatorTaxiPhone();
      TMDriverClasses.ListItem creatorItem = new TMDriverClasses.ListItem(creatorPhoneText, R.drawable.ic_order_call);
      creatorItem.codeReturn = getTaximeterData().getCreatorTaxiPhone();
      items.add(creatorItem);
      ListAct.show(getString(R.string.s_connect), activity, items, new ListAct.IStringResultListener() {
        @Override
        public void onResult(String phone) {
          activity.call(phone);
        }
      });
    } catch (Exception e) {
      Logger.error(e);
    }
  }

  /**
   * Puts the client entry first and the creator entry second, and dispatches on the returned code.
   */
  private static void openClientAndDispPhoneList(Activity activity){
    try {
      ArrayList<TMDriverClasses.ListItem> items = new ArrayList<TMDriverClasses.ListItem>();
      String creatorPhoneText = getString(R.string.s_call_market_order) + ": \n" + getTaximeterData().getCreatorTaxiPhone();
      TMDriverClasses.ListItem creatorItem = new TMDriverClasses.ListItem(creatorPhoneText, R.drawable.ic_order_call);
      creatorItem.codeReturn = "0";
      String clientText = getString(R.string.s_connect_with_client);
      TMDriverClasses.ListItem clientItem = new TMDriverClasses.ListItem(clientText, R.drawable.ic_order_call);
      clientItem.codeReturn = "1";
      items.add(clientItem);
      items.add(creatorItem);
      ListAct.show(getString(R.string.s_connect), activity, items, new ListAct.IStringResultListener() {
        @Override
        public void onResult(String code) {
          // "0" - звонок создателю заказа, "1" - соединение с клиентом
          if (code.equals("0"))
            Core.getMainActivity().call(Core.getTaximeterData().getCreatorTaxiPhone());
          else if (code.equals("1"))
            Core.connectClientAndDrive();
        }
      });
    } catch (Exception e) {
      Logger.error(e);
    }
  }

  /**
   * Sends the connect request only for a current order with a positive id.
   */
  private static void connectClientAndDrive(){
    OrderListItem currentOrder = Orders.getCurrentOrder();
    if (currentOrder != null && currentOrder.id > 0){
      Network.getInstance().sendConnectClientAndDriver(currentOrder.id);
      showToast(R.string.send_query_connect_with_client);
    }
  }

  public static Animation getInPopupBottomAnimation(){
    return inPopupBottomAnim;
  }

  public static Animation getOutPopupBottomAnimation(){
    return outPopupBottomAnim;
  }

  public static TMService getTMService(){
    return getInstance().tmService;
  }

  public static void setTMService(TMService effCrewsService){
    getInstance().tmService = effCrewsService;
  }

  /**
   * Throws an explicit NullPointerException when no service is bound; callers that can run without
   * one check isTaximeterNotNull first.
   */
  public static TaximeterData getTaximeterData(){
    if (getTMService() == null)
      throw new NullPointerException("TMService is null!");
    return getTMService().getTaximeterData();
  }

  public static boolean isTaximeterNotNull(){
    return (getTMService() != null && getTMService().getTaximeterData() != null);
  }

  /**
   * Runs only while startUp is true, which setStartUp clears at once, so repeated service
   * connections do not redo this. One second later it answers the card reader app, logging any
   * error, and brings MainActivity to the front with REORDER_TO_FRONT. The main activity must
   * still be set then.
   */
  private static void startAndLoadApp(){
    if (getStartUp()){
      setStartUp();
      Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
          try{
            PaymentInfoStorage.responseCardReaderApp(Core.getApplication());
          }catch (Exception e){
            Logger.error(e);
          }
          Intent intent = new Intent(Core.getMainActivity(), MainActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          Core.getMainActivity().startActivity(intent);
        }
      };
      handler.sendEmptyMessageDelayed(0, 1000);
    }
  }

  /**
   * Ends the shift first when connected, auto begin/end is on and the driver is on shift. 100 ms
   * later it stops and unbinds the service, unregisters the receivers, closes notifications,
   * finishes whatever activity is present and kills the process.
   */
  public static void closeApplication(){
    isClosedApp = true;
    if (Network.getInstance().isConnectionServer() && Preferences.getAutoBeginEndShift() && ShiftManager.getOnShift())
      ShiftManager.offShift();
    Handler h = new Handler(){
      @Override
      public void handleMessage(Message msg) {
        try{
          stopService(getApplication());
        }catch (IllegalArgumentException ex){
          Logger.error(ex);
        }
        try{
          getApplication().unregisterChangeTimeOrDateReceiver();
          getApplication().unregisterScreenOnOffReceiver();
        }catch (NullPointerException e){
          Logger.error(e);
        }
        TMNotification.closeAll(getApplication());
        if (getMainActivity() != null) {
          getMainActivity().finish();
          setMainActivity(null);
          android.os.Process.killProcess(android.os.Process.myPid());
        } else {
          StandOutWrapper.closeAll();
          MainActivity.closeActivity();
          android.os.Process.killProcess(android.os.Process.myPid());
        }
      }
    };
    h.sendEmptyMessageDelayed(0, 100);
  }

  public static boolean getSecondStart(){
    return secondStart;
  }

  public static void setSecondStart(boolean secondStart){
    Core.secondStart = secondStart;
  }

  /**
   * Device clock corrected by the delta reported by the server.
   */
  public static long getServerCurrentTimeMillis(){ return System.currentTimeMillis() + serverTimeDelta; }

  public static Date getServerCurrentTime(){ return new Date(getServerCurrentTimeMillis());	}

  /**
   * Adds the local zone and DST offsets to server time; for example, UTC+3 without DST adds 10 800
   * 000 ms, giving local wall time expressed as epoch ms.
   */
  public static long getServerCurrentTimeForScript(){
    return getServerCurrentTimeMillis() + Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
  }

  public static void setServerTimeDelta(long delta){
    serverTimeDelta = delta;
  }

  public static long getServerTimeDelta() {
    return serverTimeDelta;
  }

  /**
   * Stores the activity. When authorization must come first and has not been tried, it shows the
   * login screen and stops the network. Otherwise it binds to TMService with flags 0 (no
   * auto-create) and then starts the service; on Android O and later it starts it as a foreground
   * service. The start happens only if bindService returned true. Exceptions are logged.
   */
  public static void startService(final MainAct activity, final Bundle bundle) throws IllegalStateException{
    try {
      setMainActivity(activity);
      if (showAuthAct() && !AuthorizationAct.getTryAuth()){
        AuthorizationAct.show(getMainActivity());
        Network.getInstance().stop();
        return;
      }

      intentTMService = new Intent(getApplication(), TMService.class);
			sConn = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// A connection that arrives after the activity is gone is ignored.
					if (getMainActivity() == null)
						return;
					if (Core.getTMService() == null) {
						TMService.sBinder serviceBinder = (TMService.sBinder) service;
						serviceBinder.getService().init();
					}
					// A special push message in the launch bundle is handled instead of a normal
					// start, and the network is stopped.
					if (FCMManager.getInstance().isContainsMessage(bundle)){
						FCMManager.getInstance().messageSpecialReceived(getMainActivity(), bundle);
						Network.getInstance().stop();
						return;
					}

					startAppAndConnect();
				}
				// Clears the service reference and binds again with no bundle, so a launch push
				// message is not handled twice.
				public void onServiceDisconnected(ComponentName name) {
					setTMService(null);
					startService(activity, null);
				}
			};

      if (getApplication().bindService(intentTMService, sConn, 0)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          getApplication().startForegroundService(intentTMService);
        else
          getApplication().startService(intentTMService);
      }
    } catch (Exception e) {
      Logger.error(e);
    }

  }

  /**
   * Precedence is (authorization-before-start and not connected) or the driver candidate login is
   * requested.
   */
  public static boolean showAuthAct(){
    return Preferences.getAuthBeforeStart() && !Network.getInstance().isConnectionServer() || Preferences.showDriverCandidateAuth();
  }

  /**
   * The one-time app start comes before the network connection, and the connection is skipped when
   * the service is not bound yet.
   */
  public static void startAppAndConnect(){
    startAndLoadApp();
    if (getTMService() != null)
			getTMService().startNetworkConnection();
  }

  /**
   * Stops the service through both a fresh intent and the stored one, and unbinds the stored
   * connection in between. unbindService throws IllegalArgumentException when the connection is
   * not bound, which closeApplication catches.
   */
  private static void stopService(Application mApp) throws IllegalArgumentException {
    final Intent serviceIntent = new Intent(mApp, TMService.class);
    mApp.stopService(serviceIntent);
    mApp.unbindService(sConn);
    mApp.stopService(intentTMService);
  }

  public static void showDriverReleaseAct(Context context){
    DriverReleaseTimeAct.show(context, DriverReleaseTimeAct.DriverReleaseActEnum.mapAct);
  }

  /**
   * Prefers the taximeter's non-empty coordinates, then the current order's route; with neither,
   * null goes to RoutePoints.
   */
  public static RoutePoints getOrderRoute(){
    ArrayList coords = null;
    if (isTaximeterNotNull() && getTaximeterData().getCoords() != null && getTaximeterData().getCoords().size() > 0)
      coords = getTaximeterData().getCoords();
    else if (Orders.getCurrentOrder() != null)
      coords = Orders.getCurrentOrder().route;
    return new RoutePoints(coords);
  }

  public static void showWaitDialog(boolean show){
    // Closes any open wait dialog first, so at most one is on screen.
    Orders.closeWaitDialog();
    Orders.showWaitDialog(getMainActivity(), show);
  }

  private static void showSystemMessage(String caption, String text){
    showSystemMessage(caption, text, 0);
  }

  /**
   * In the background the message goes to a StandOutWrapper overlay with its caption; in the
   * foreground it goes to showMessage, and the caption is dropped.
   */
  private static void showSystemMessage(String caption, String text, int showSecond){
    if (isApplicationBroughtToBackground())
      StandOutWrapper.showMessage(caption, text, showSecond);
    else
      showMessage(text, showSecond);
  }

  /**
   * In the background the bundle stays stored for checkTaskOnShowActivity; in the foreground it is
   * cleared after the alarm screen opens.
   */
  public static void showDriverAlarm(Bundle bundle){
    driverAlarmInfoBundle = bundle;
    if (isApplicationBroughtToBackground())
      StandOutWrapper.showDriverAlarm(driverAlarmInfoBundle);
    else {
      DriverAlarmAct.show(getMainActivity(), driverAlarmInfoBundle);
      driverAlarmInfoBundle = null;
    }
  }

  public static boolean getDriverBlock(){
    return driverBlock;
  }

  /**
   * Integer division truncates, so 2500 ms left gives 2. The value turns negative once the block
   * has expired.
   */
  public static long getDriverBlockRemainderSec(){
    return (driverBlockTo - System.currentTimeMillis()) / 1000;
  }

  /**
   * The timer and the long reconnect pause change only on a real change of state, so repeated
   * calls do not restart them. The end time is set on every blocked call; 1000L keeps the
   * multiplication in long, so 90 gives now plus 90 000 ms without int overflow.
   */
  public static void setDriverBlock(boolean blocked, int time_sec){
    if (blocked != driverBlock){
      if (blocked){
        driverBlockTimer.start();
        Network.getInstance().setLongReconnectPause(true);
        updateParking();
      }else{
        driverBlockTimer.stop();
        Network.getInstance().setLongReconnectPause(false);
      }
    }
    driverBlock = blocked;
    if (driverBlock)
      driverBlockTo = System.currentTimeMillis() + time_sec * 1000L;
  }

	static{
		// Built once at class load, so setDriverBlock can start and stop it at any time.
		driverBlockTimer = new EverySecTimer() {
			@Override
			public void onTick() {
				// Unblocks and refreshes on the first tick at 0 s or less; otherwise the UI is
				// refreshed with message 1, not the 0 sent by updateParking.
				if (getDriverBlockRemainderSec() <= 0) {
					setDriverBlock(false, 0);
					updateParking();
				} else {
					updateHomeFragment();
					if (refreshParkingsHandler != null)
						refreshParkingsHandler.sendEmptyMessage(1);
				}
			}
		};
	}


  /**
   * Available means authorization succeeded and no block is in force.
   */
  public static boolean driverIsAvailable(){
    return !driverBlock && Core.getSuccessAuth();
  }

  /**
   * Closes the order view, turns off the taximeter if one exists, and tells a registered taximeter
   * screen to finish.
   */
  public static void closeOrder(){
    Orders.closeOrderView();
    if (isTaximeterNotNull())
      getTaximeterData().off();
    if (finishTaximeterListener != null)
      finishTaximeterListener.finish();
  }

  public static void setFinishTaximeterListener(FinishActivityListener listener){
    finishTaximeterListener = listener;
  }

  /**
   * A registered finish listener means a taximeter screen is open.
   */
  private static boolean isShowTaximeterActivity(){
    return finishTaximeterListener != null;
  }

  public static void setUpdateCombinedOrderListener(UpdateListener listener){
    updateCombinedOrder = listener;
  }

  public static void setUpdateCobinedListListener(UpdateListener listener){
    updateCombinedList = listener;
  }

  /**
   * Combined screens count as shown while either of their listeners is registered.
   */
  private static boolean isShowCombinedInfo(){
    return updateCombinedOrder != null || updateCombinedList != null;
  }

  private static void updateCombinedInfo(){
    if (updateCombinedOrder != null)
      updateCombinedOrder.update();
    if (updateCombinedList != null)
      updateCombinedList.update();
  }

  public static void sayNoResponse(){
    showToast(R.string.server_is_not_responding);
  }

  /**
   * Returns false when the server does not allow the alarm button. Otherwise it opens the
   * countdown screen or sends the alarm at once, depending on the server setting.
   */
  public static boolean alarm(){
    if (ServerSettings.isAccessAlarmButton()){
      if (ServerSettings.isUseWaitAlarmTimer())
        AlarmAct.alarm(getMainActivity());
      else
        Network.getInstance().sendAlarm();
      return true;
    }
    return false;
  }

  /**
   * Acts only in the background with a bound service. Without a main activity it launches MainAct
   * from the service, which needs FLAG_ACTIVITY_NEW_TASK because a service is not an activity
   * context.
   */
  public static void showTMDriver(){
    if (isApplicationBroughtToBackground()){
      if (getTMService() == null)
        return;
      if (getMainActivity() != null)
        MainActivity.show(true);
      else{
        Intent activityIntent = new Intent(getTMService(), MainAct.class);
        activityIntent.setAction(Intent.ACTION_MAIN);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        getTMService().startActivity(activityIntent);
      }
    }
  }

  public static boolean isApplicationBroughtToBackground(){
    return (getApplication() != null && getApplication().isApplicationBroughtToBackground());
  }

  /**
   * Runs on the handler's thread and checks in priority order: a pending alarm, a pending push
   * bundle, open combined screens, an unconfirmed queued order, and finally the current order if
   * requested. mainActBundle is cleared afterwards whichever branch ran.
   */
  public static void checkTaskOnShowActivity(final Context context, final boolean isShowCurrenOrder){
    Handler handler = new Handler(){
      @Override
      public void handleMessage(Message msg) {
        if (driverAlarmInfoBundle != null)
          showDriverAlarm(driverAlarmInfoBundle);
        else if (mainActBundle != null)
          FCMManager.getInstance().messageReceived(context, mainActBundle);
        else if (isShowCombinedInfo())
          updateCombinedInfo();
        else if (!checkAndShowNextNotConfirmOrderInQueue())
          if (isShowCurrenOrder){
            showCurrentOrder();
            MainActivity.setSelectOrderHome(true);
            updateMainActivity();
          }
        mainActBundle = null;
      }
    };
    handler.sendEmptyMessage(0);
  }

  /**
   * Shows the first unconfirmed queued order, as an overlay in the background or as the order view
   * with code -4, and reports whether one existed.
   */
  public static boolean checkAndShowNextNotConfirmOrderInQueue(){
    int index = Orders.getQueueOrderList().getUnConfirmedIndex();
    if (index >= 0)
      if (isApplicationBroughtToBackground())
        StandOutWrapper.showNewOrder(true);
      else
        Orders.showOrderViewAct(getMainActivity(), index, Enums.OrderViewActEnum.InQueueOrder, -4);
    return index >= 0;
  }

  /**
   * Показать первый неподтвержденный заказ из очереди
   */
  public static void showNextInQueueOrder(Context activity){
    int index = Orders.getQueueOrderList().getUnConfirmedIndex();
    if (index >= 0)
      Orders.showOrderViewAct(activity, index, Enums.OrderViewActEnum.InQueueOrder, -4);
  }

  /**
   * Opens the URI with ACTION_VIEW; failures such as no app able to handle it are logged.
   */
  public static void openUri(final Activity activity, final String uri) {
    try {
      Uri parsedUri = Uri.parse(uri);
      Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
      activity.startActivity(intent);
    } catch (Exception e) {
      Logger.error(e);
    }
  }

  /**
   * A latitude or longitude of exactly 0 counts as no fix. Needs a bound TMService.
   */
  public static boolean isNotCurrentCoords(){
    return getTMService().getGPSLocationManager() == null || (getTMService().getGPSLocationManager().getLat() == 0 || getTMService().getGPSLocationManager().getLon() == 0);
  }

  /**
   * Checks connection, shift and crew state, then no active order, showing a toast and stopping at
   * the first failure. If the server forbids choosing, a plain city border starts at once. If
   * choosing is allowed but the taximeter is not used, nothing happens.
   */
  public static void showSelectBorderType(final Activity activity){
    if (activity == null)
      return;
    if (!connectionConfirmed){
      showToast(getString(R.string.must_connect));
      return;
    }else if(!ShiftManager.getOnShift() || CrewStates.isCurrentStateNotAvail()){
      showToast(getString(R.string.warn_must_start_smen));
      return;
    }else if (!isNotOnOrder()){
      showToast(R.string.warn_have_order);
      return;
    }else if (!ServerSettings.isAllowedSelectBorderType()){
      startBorder(false, false);
      return;
    }else if (ServerSettings.isAllowedSelectBorderType() && !getTaximeterData().isNotUseTaximeter()){
      ArrayList<String> types = new ArrayList<String>();
      types.add(getString(R.string.s_hourly));
      // With city ranges the list is hourly and city/country; without them it is hourly, city and
      // country. Picking country (position 2) gives startBorder(false, true), while position 1 in
      // either list gives a plain border.
      if (getTMService().getCityRanges().hasCities()){
        types.add(getString(R.string.s_city_country));
      } else {
        types.add(getString(R.string.s_city));
        types.add(getString(R.string.s_country));
      }
      new DialogMsg(activity).showSpinner(getString(R.string.order_str_tariff), types.toArray(new String[0]), new DialogMsg.IDialogSpinnerListener() {
        @Override
        public boolean onResult(boolean confirmed, int pos) {
          if (confirmed)
            switch (pos) {
              case 0: {
                startBorder(true, false);
                break;
              }
              case 2: {
                startBorder(false, true);
                break;
              }
              default: {
                startBorder(false, false);
                break;
              }
            }
          return true;
        }
      });
    }
  }

  /**
   * Starts the border trip in the taximeter and then shows the taximeter screen.
   */
  private static void startBorder(boolean hourly, boolean country){
    getTaximeterData().startBorder(hourly, country);
    showTaximeter();
  }

  /**
   * Asks for confirmation; only a yes closes the application.
   */
  public static void exit(Activity parent){
		new DialogMsg(parent).showMessageWithOkAndCancel(R.string.s_exit_request, "", R.string.s_yes, R.string.s_no,
		new DialogMsg.IDialogQuestionListener() {
			@Override
			public void onResult(boolean confirmed) {
				if (confirmed)
					closeApplication();
			}
		});
  }

	/**
	 * Codes of -2 and above clear the requested parking id first; lower codes such as -5 keep it.
	 */
	public static void openOrdersListAct(int fromType){
		Logger.info("openOrdersListAct " + fromType);
		if (fromType >= -2)
			Orders.clearRequestOrderParkId();
		Orders.openOrdersListAct(fromType, Core.getMainActivity());
	}

	/**
	 * Only the unit label changes here, not the number; callers convert with getDistKmOrMile
	 * first. Locale.ENGLISH keeps the decimal separator a point.
	 */
	public static String getStringDist(double km){
		String key = Core.getString(ServerSettings.isUseMilesAndFeet() ? R.string.s_mile : R.string.s_km);
		return String.format(Locale.ENGLISH, key, km);
	}

	public static String getStringSpeed(double kmInHour){
		String key = Core.getString(ServerSettings.isUseMilesAndFeet() ? R.string.s_mile_h : R.string.s_km_h);
		return String.format(Locale.ENGLISH, key, kmInHour);
	}

	public static String getStringMetrOrFeet(){
		return Core.getString(ServerSettings.isUseMilesAndFeet() ? R.string.feet : R.string.metr);
	}

	public static double getDistKmOrMile(double km){
		if (ServerSettings.isUseMilesAndFeet())
			return Utils.km2Mile(km);
		return km;
	}

	/**
	 * Uses the distance conversion, since miles per hour scale from km per hour by the same
	 * factor.
	 */
	public static double getSpeedKmHOrMileH(double kmInHour){
		if (ServerSettings.isUseMilesAndFeet())
			return Utils.km2Mile(kmInHour);
		return kmInHour;
	}

	/**
	 * Only news items are stored; any other object is ignored.
	 */
	public static void saveFCMObject(Object object){
		if (object instanceof NewsItem)
			News.setNewsItem((NewsItem) object);
	}

	public static void setCrittercismUserName(String tag){
		Crittercism.setUsername(tag);
	}

	/**
	 * Acts only when the server wants distance taken from the on-board device. If the device is
	 * not connected, it turns the OBD preference on and shows one warning dialog; on closing, it
	 * opens the on-board screen unless that screen is already in front.
	 */
	public static void checkConnectOBD(){
		if (!ServerSettings.getDistDetermination().isUseOnBoardForTaximeter())
			return;

		if (!OBDManager.isConnect()){
			Preferences.setUseOBD(true);
			final Activity parentAct = activityOnFirstPlane != null ? activityOnFirstPlane : getMainActivity();
			if (!showCheckConnectOBDDialog && parentAct != null){
				showCheckConnectOBDDialog = true;
				new DialogMsg(parentAct).showMessageWithOk(R.string.warning, getString(R.string.need_connecting_on_board), new DialogMsg.IDialogQuestionListener() {
					@Override
					public void onResult(boolean confirmed) {
						showCheckConnectOBDDialog = false;
						Activity currentAct = activityOnFirstPlane != null ? activityOnFirstPlane : parentAct;
						if (currentAct.getClass() != OnBoardAct.class)
							OnBoardAct.show(currentAct);
					}
				});
			}
		}
	}

	public static boolean isVisibleCallButton() {
		return ServerSettings.isCanConnectClientAndDriver() || (!ServerSettings.isUseDriverAtPlace() && !ServerSettings.isUseClientInside() && !getTaximeterData().isUseScript());
	}

	/**
	 * Precedence is (online top-up available and at least one authorised card) or (mPOS top-up
	 * allowed and a reader is enabled).
	 */
	public static boolean isCanPutBalance() {
		return isCanPutBalanceOnline() && BankCardStorage.getInstance().getAuthBankCardList().size() > 0 || ServerSettings.isCanReplenishBalanceMPos() && Preferences.useMPosReader();
	}

	private static boolean isCanPutBalanceOnline() {
		return ServerSettings.isCanReplenishBalanceOnline() && PayGateAPI.isCanUse();
	}

  /**
   * With several methods the driver picks one, with exactly one it goes straight to the sum entry,
   * and with none a message asks the driver to add a bank card.
   */
  public static void showPaymentList() {
    final ArrayList<Object> paymentMethods = getPaymentMethods();
    if (paymentMethods.size() > 1) {
      String[] arr = Utils.arrayListObjectToMassiv(paymentMethods);
      new DialogMsg(getMainActivity()).showSpinner(R.string.s_choose_paysystem, arr, -1,
        new DialogMsg.IDialogSpinnerListener() {
          @Override
          public boolean onResult(boolean confirmed, int pos) {
            if (confirmed)
              showPaySumEdit(paymentMethods.get(pos));
            return true;
          }
        });
    } else if (paymentMethods.size() > 0) {
      showPaySumEdit(paymentMethods.get(0));
    } else {
      showMessage(R.string.warn_need_create_bank_card);
    }
  }

  /**
   * Returns the enabled card readers first and then the authorised bank cards, so the list mixes
   * enum values and BankCard objects.
   */
  private static ArrayList<Object> getPaymentMethods() {
    ArrayList<Object> paymentMethods = new ArrayList<>();
    if (ServerSettings.isCanReplenishBalanceMPos()) {
      if (Preferences.useLifePayReader())
        paymentMethods.add(Enums.MPosReaderEnum.LifePay);
      if (Preferences.use2CanReader())
        paymentMethods.add(Enums.MPosReaderEnum.TwoCan);
    }
    if (ServerSettings.isCanReplenishBalanceOnline() && PayGateAPI.isCanUse()) {
      paymentMethods.addAll(BankCardStorage.getInstance().getAuthBankCardList());
    }
    return paymentMethods;
  }

  private static void showPaySumEdit(final Object paymentMethod) {
    new DialogMsg(getMainActivity()).showEditNumDec(getString(R.string.s_pay_sum), "",
        new DialogMsg.IDialogEditListener() {
      @Override public void onResult(boolean confirmed, String text) {
        // Unparsable text becomes 0, which putBalance then rejects.
        if (confirmed) showConfirmPay(Utils.str2Float(text, 0), paymentMethod);
      }
    });
  }

  /**
   * Card readers skip the confirmation; bank cards need the driver to confirm the card number and
   * amount. Other types are ignored.
   */
  private static void showConfirmPay(final float paySum, final Object paymentMethod) {
    if (paymentMethod instanceof Enums.MPosReaderEnum) {
      putBalance(paySum, paymentMethod);
    } else if (paymentMethod instanceof BankCard) {
      final String msg = String.format(getString(R.string.s_confirm_pay_message), ((BankCard) paymentMethod).cardNumber, Utils.amnt2Str(paySum));
      new DialogMsg(getMainActivity()).showMessageWithOkAndCancel(R.string.s_confirm_operation, msg,
        new DialogMsg.IDialogQuestionListener() {
          @Override public void onResult(boolean confirmed) {
            if (confirmed) putBalance(paySum, paymentMethod);
          }
        });
    }
  }

  private static void putBalance(final float paySum, Object paymentMethod) {
    // Rejects sums below 0.01, including the 0 produced by unparsable input.
    if (paySum < 0.01) {
      showToast(R.string.warn_summ_not_null);
      return;
    }
    String description = getPutBalanceDescription();
    if (paymentMethod instanceof Enums.MPosReaderEnum) {
      PaymentInfoStorage.putBalanceCardReader(description, paySum, (Enums.MPosReaderEnum) paymentMethod);
    } else if (paymentMethod instanceof BankCard){
      BankCard bankCard = (BankCard) paymentMethod;
      PaymentInfoStorage.putBalanceOnline(getMainActivity(), description, paySum, bankCard);
    }
  }

  /**
   * Builds the top-up description from crew code and driver name; empty when no driver info is
   * available. Needs a bound TMService.
   */
  private static String getPutBalanceDescription() {
    DriverInfo driverInfo = Core.getTaximeterData().getDrvInfo();
    if (driverInfo != null){
      return getString(R.string.s_description_balance_crew) + driverInfo.drvCrewCode
          + getString(R.string.s_description_balance_driver) + driverInfo.drvName;
    }
    return "";
  }

	/**
	 * Returns false when the application is not set, so that case counts as granted.
	 */
	public static boolean notPermission(String permission){
		return getApplication() != null && ActivityCompat.checkSelfPermission(getApplication(), permission) != PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The lost order counts as current when its id matches the taximeter, its border GUID matches,
	 * the close is forced, or its id matches the current order. borderGUID and forceOrderClose
	 * must be non-null, since they are dereferenced and unboxed. The current order is cleared and
	 * the state set to None; the taximeter is closed only when forced or in a border trip with the
	 * same GUID.
	 */
	public static void processLostOrder(String borderGUID, Integer orderId, Boolean forceOrderClose, Integer cancelledStateInDisp)
	{
		if (orderId == getTaximeterData().getOrderId() || borderGUID.equals(getTaximeterData().getOrderData().borderGUID) || forceOrderClose || (Orders.getCurrentOrder() != null && orderId == Orders.getCurrentOrder().id)) {
			Orders.setCurrentOrder(null);
			if (forceOrderClose || (getTaximeterData().getOrderState().isBorder() && borderGUID.equals(getTaximeterData().getOrderData().borderGUID)))
				Core.closeOrder();
			getTaximeterData().setOrderState(Enums.OrderState.None);
			// Aborted or finished by the dispatcher gives the completion notice (the success text
			// only for finished), removal of the driver gives the cancellation notice, and any
			// other state is silent.
			if (cancelledStateInDisp == Enums.CancelledOrderByDispState.DispAbortedOrder.getNumber() ||
					cancelledStateInDisp == Enums.CancelledOrderByDispState.DispFinishedOrder.getNumber()) {
				boolean isCompleted = cancelledStateInDisp == Enums.CancelledOrderByDispState.DispFinishedOrder.getNumber() ? true : false;
				sayCurOrderFinishedByDisp(isCompleted);
			}
			else if(cancelledStateInDisp == Enums.CancelledOrderByDispState.DriverRemovedFromOrder.getNumber()) {
				sayCancelOrderDisp();
			}
		}
	}
}
