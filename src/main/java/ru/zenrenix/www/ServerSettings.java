/*
 * Holds the dispatcher server's settings as static fields: orders, billing, parks, shifts,
 * messages and which order fields the driver may see. The fields are public so they can be
 * assigned directly, and every one has a static getter that returns it unchanged. The visibility
 * checks all go through ClientGroupsAccess.Access.isHaveAccess with the order state and the isCars
 * flag. The client-related checks also pass the caller's clientAbsent flag; the others always pass
 * false for it. Nested classes group settings that arrive together and are held as single shared
 * objects.
 */
package ru.zenrenix.www;

import android.app.Application;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.Enums;

/**
 * Settings that the dispatcher server sends. Network fills the public fields from the server's
 * settings packet; until then they keep the defaults below. The screens only read them.
 */
public class ServerSettings {

	/** Where the taximeter takes its distance from. */
	public static class DistDetermination {
		/**
		 * Defaults to false, so until the server sets it the taximeter does not use the on-board
		 * source.
		 */
		public boolean useOnBoardForTaximeter = false;

		/**
		 * An instance getter, unlike the static ones below; reach it through
		 * getDistDetermination().
		 */
		public boolean isUseOnBoardForTaximeter() {
			return useOnBoardForTaximeter;
		}
	}

	/** Apps that must not run beside this one, by package name. */
	public static class BannedAppList {
		/**
		 * Package names, checked in list order by getBannedAppName; the list is empty by default,
		 * so no app is banned.
		 */
		public ArrayList<String> packages = new ArrayList<>();

		/** The name of the first banned app that is installed, or null when there is none. */
		public String getBannedAppName(Application app) {
			PackageManager pm = app.getPackageManager();
			for (String pkg : packages) {
				try {
					// getApplicationInfo throws NameNotFoundException for a package that is not
					// installed. That is caught and the loop goes on to the next name, so the
					// first installed package ends the search and its label is returned.
					return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
				} catch (PackageManager.NameNotFoundException ignored) {
				}
			}
			// Reached when the list is empty or none of the listed packages is installed.
			return null;
		}
	}

	/**
	 * The single instance sits in avgSpeedSettings. Setting its field is seen by every holder of
	 * that object; replacing the whole object is seen only by later getAvgSpeedSettings() calls.
	 */
	public static class AvgSpeedSettings {
		/** The get-order button offers the minutes to the source, worked out from the distance. */
		public boolean useAutoCalcDriverSourceTime = false;
	}

	// Заказы
	public static boolean canRequestOrder = true;
	public static boolean canSeePriorOrders = true;
	public static boolean useAcceptButton = false;
	public static boolean useDelayedOrderAcceptOptions = false;
	public static boolean useShortSourceAddressBeforeAccept = false;
	public static boolean useStartWaitingOrderState = false;
	public static boolean useSubscribeOrders = false;
	public static boolean useDriverAtPlace = true;
	public static boolean useClientInside = true;
	public static boolean useBorder = true;
	public static boolean allowedSelectBorderType = true;
	public static boolean sortedByDistance = false;
	public static boolean showOrderId = false;
	public static boolean canConnectClientAndDriver = false;
	public static boolean canRateOrder = true;
	public static boolean useOrdersHistory = true;
	public static boolean useDriverRelease = true;
	public static boolean useDriverReleasePark = false;
	/** null: the release screen keeps its own minute buttons. */
	public static int[] driverReleaseMinutesTemplates = null;
	/** 0: refusing is always allowed, above 0: for that many seconds after confirming, below 0: never. */
	public static int allowOrderRefuseAfterConfirmSec = 0;
	/**
	 * Seconds; unlike allowOrderRefuseAfterConfirmSec, this class gives it no special values.
	 */
	public static int rejectOrderInQueueTimeSec = 60;
	/** Minutes on the fast get-order button; 0 = "I'm here". */
	public static byte fastGetOrderButtonMinute = 0;
	public static int extraProtoVersion = 0;
	/**
	 * These objects are never null by default. Their getters return the same object, so a caller
	 * that keeps one sees later edits to its fields, but not a replacement of the whole object.
	 */
	public static AvgSpeedSettings avgSpeedSettings = new AvgSpeedSettings();
	public static DistDetermination distDetermination = new DistDetermination();
	// Счёт и оплата
	public static boolean showBill = true;
	public static boolean autoCloseBill = false;
	public static boolean autoPrintCheck = false;
	public static boolean hasOwnFiscalBox = false;
	public static boolean replaceNotPaidByCallDisp = false;
	public static boolean canReplenishBalanceMPos = false;
	public static boolean canReplenishBalanceOnline = false;
	public static boolean canRecvOrderBankCardOnlinePayment = false;
	/**
	 * Only the default label, used until the server sends its own currency name.
	 */
	public static String currencyName = "руб.";
	// Стоянки, смены, сообщения, тревога
	public static boolean dontShowParks = false;
	public static boolean useRegisterPark = true;
	public static boolean longPressRegisterOnPark = false;
	public static boolean canStartShift = true;
	public static boolean visibleShift = true;
	public static boolean allDriversMessages = false;
	public static boolean driverMessages = true;
	public static boolean accessAlarmButton = true;
	public static boolean useWaitAlarmTimer = true;
	public static boolean useMilesAndFeet = false;
	/**
	 * Same sharing as avgSpeedSettings: getBannedAppList() returns this object itself, so changes
	 * to its packages list reach every holder.
	 */
	public static BannedAppList bannedAppList = new BannedAppList();

	// Поля заказа: видны после принятия заказа, до него - если сервер разрешает
	public static ClientGroupsAccess.Access amountAccess = new ClientGroupsAccess.Access();
	public static ClientGroupsAccess.Access commentAccess = new ClientGroupsAccess.Access();
	public static ClientGroupsAccess.Access customerAccess = new ClientGroupsAccess.Access();
	public static ClientGroupsAccess.Access destAdrAccess = new ClientGroupsAccess.Access();
	public static ClientGroupsAccess.Access orderTypeAccess = new ClientGroupsAccess.Access();
	public static ClientGroupsAccess.Access paymentTypeAccess = new ClientGroupsAccess.Access();
	public static ClientGroupsAccess.Access tariffAccess = new ClientGroupsAccess.Access();
	public static ClientGroupsAccess.Access udsNameAccess = new ClientGroupsAccess.Access();
	/**
	 * From here on, the Access objects are read with the caller's clientAbsent flag; the ones
	 * above always get false for it.
	 */
	public static ClientGroupsAccess.Access clientCallBackStateAccess = new ClientGroupsAccess.Access();
	public static ClientGroupsAccess.Access clientNameAccess = new ClientGroupsAccess.Access();
	public static ClientGroupsAccess.Access clientRatingAccess = new ClientGroupsAccess.Access();
	public static ClientGroupsAccess.Access clientSmsStatusAccess = new ClientGroupsAccess.Access();
	public static ClientGroupsAccess.Access creatorTaxiNameAccess = new ClientGroupsAccess.Access();
	public static ClientGroupsAccess.Access phoneAccess = new ClientGroupsAccess.Access();
	/** Client-name rules of single client groups, by group id; they take the place of clientNameAccess. */
	public static HashMap<Integer, ClientGroupsAccess> clientNameAccessGroups = new HashMap<>();

	/**
	 * These getters add no logic, so a field's value and its getter's result are always the same.
	 */
	public static boolean isCanRequestOrder() { return canRequestOrder; }
	public static boolean isCanSeePriorOrders() { return canSeePriorOrders; }
	public static boolean isUseAcceptButton() { return useAcceptButton; }
	public static boolean isUseDelayedOrderAcceptOptions() { return useDelayedOrderAcceptOptions; }
	public static boolean isUseShortSourceAddressBeforeAccept() { return useShortSourceAddressBeforeAccept; }
	public static boolean isUseStartWaitingOrderState() { return useStartWaitingOrderState; }
	public static boolean isUseSubscribeOrders() { return useSubscribeOrders; }
	public static boolean isUseDriverAtPlace() { return useDriverAtPlace; }
	public static boolean isUseClientInside() { return useClientInside; }
	public static boolean isUseBorder() { return useBorder; }
	public static boolean isAllowedSelectBorderType() { return allowedSelectBorderType; }
	public static boolean isSortedByDistance() { return sortedByDistance; }
	public static boolean isShowOrderId() { return showOrderId; }
	public static boolean isCanConnectClientAndDriver() { return canConnectClientAndDriver; }
	public static boolean isCanRateOrder() { return canRateOrder; }
	public static boolean isUseOrdersHistory() { return useOrdersHistory; }
	public static boolean isUseDriverRelease() { return useDriverRelease; }
	public static boolean isUseDriverReleasePark() { return useDriverReleasePark; }
	/**
	 * Returns the shared array itself, or null; a caller that edits it changes what every later
	 * reader gets.
	 */
	public static int[] getDriverReleaseMinutesTemplates() { return driverReleaseMinutesTemplates; }
	public static int getAllowOrderRefuseAfterConfirmSec() { return allowOrderRefuseAfterConfirmSec; }
	public static int getRejectOrderInQueueTimeSec() { return rejectOrderInQueueTimeSec; }
	public static byte getFastGetOrderButtonMinute() { return fastGetOrderButtonMinute; }
	public static int getExtraProtoVersion() { return extraProtoVersion; }
	public static AvgSpeedSettings getAvgSpeedSettings() { return avgSpeedSettings; }
	public static DistDetermination getDistDetermination() { return distDetermination; }
	public static boolean isShowBill() { return showBill; }
	public static boolean isAutoCloseBill() { return autoCloseBill; }
	/**
	 * These two drop the is prefix, so each method has the same name as its field, which Java
	 * allows.
	 */
	public static boolean autoPrintCheck() { return autoPrintCheck; }
	public static boolean hasOwnFiscalBox() { return hasOwnFiscalBox; }
	public static boolean isReplaceNotPaidByCallDisp() { return replaceNotPaidByCallDisp; }
	public static boolean isCanReplenishBalanceMPos() { return canReplenishBalanceMPos; }
	public static boolean isCanReplenishBalanceOnline() { return canReplenishBalanceOnline; }
	public static boolean isCanRecvOrderBankCardOnlinePayment() { return canRecvOrderBankCardOnlinePayment; }
	public static String getCurrencyName() { return currencyName; }
	public static boolean isDontShowParks() { return dontShowParks; }
	public static boolean isUseRegisterPark() { return useRegisterPark; }
	public static boolean isLongPressRegisterOnPark() { return longPressRegisterOnPark; }
	public static boolean isCanStartShift() { return canStartShift; }
	public static boolean isVisibleShift() { return visibleShift; }
	public static boolean isAllDriversMessages() { return allDriversMessages; }
	public static boolean isDriverMessages() { return driverMessages; }
	public static boolean isAccessAlarmButton() { return accessAlarmButton; }
	public static boolean isUseWaitAlarmTimer() { return useWaitAlarmTimer; }
	public static boolean isUseMilesAndFeet() { return useMilesAndFeet; }
	public static BannedAppList getBannedAppList() { return bannedAppList; }

	/** null when the group has no rule of its own. */
	public static ClientGroupsAccess getClientNameAccessForGroupId(int groupId) {
		// HashMap.get returns null for a missing key; groupId is boxed to Integer for the lookup.
		return clientNameAccessGroups.get(groupId);
	}

	/**
	 * clientAbsent is always passed as false here, so amount visibility depends only on state and
	 * isCars.
	 */
	public static boolean isVisibleAmount(Enums.OrderState state, boolean isCars) {
		return amountAccess.isHaveAccess(state, isCars, false);
	}

	public static boolean isVisibleComment(Enums.OrderState state, boolean isCars) {
		return commentAccess.isHaveAccess(state, isCars, false);
	}

	public static boolean isVisibleCustomer(Enums.OrderState state, boolean isCars) {
		return customerAccess.isHaveAccess(state, isCars, false);
	}

	public static boolean isVisibleDestAdr(Enums.OrderState state, boolean isCars) {
		return destAdrAccess.isHaveAccess(state, isCars, false);
	}

	public static boolean isVisibleOrderType(Enums.OrderState state, boolean isCars) {
		return orderTypeAccess.isHaveAccess(state, isCars, false);
	}

	public static boolean isVisiblePaymentType(Enums.OrderState state, boolean isCars) {
		return paymentTypeAccess.isHaveAccess(state, isCars, false);
	}

	public static boolean isVisibleTariff(Enums.OrderState state, boolean isCars) {
		return tariffAccess.isHaveAccess(state, isCars, false);
	}

	public static boolean isVisibleUdsName(Enums.OrderState state, boolean isCars) {
		return udsNameAccess.isHaveAccess(state, isCars, false);
	}

	/**
	 * The client-related checks pass clientAbsent through, so the Access rule can show or hide
	 * these fields when the client is absent.
	 */
	public static boolean isVisibleClientCallBackState(Enums.OrderState state, boolean isCars, boolean clientAbsent) {
		return clientCallBackStateAccess.isHaveAccess(state, isCars, clientAbsent);
	}

	/**
	 * Uses only the general rule; the per-group rules in clientNameAccessGroups are looked up
	 * separately, through getClientNameAccessForGroupId.
	 */
	public static boolean isVisibleClientName(Enums.OrderState state, boolean isCars, boolean clientAbsent) {
		return clientNameAccess.isHaveAccess(state, isCars, clientAbsent);
	}

	public static boolean isVisibleClientRating(Enums.OrderState state, boolean isCars, boolean clientAbsent) {
		return clientRatingAccess.isHaveAccess(state, isCars, clientAbsent);
	}

	public static boolean isVisibleClientSmsStatus(Enums.OrderState state, boolean isCars, boolean clientAbsent) {
		return clientSmsStatusAccess.isHaveAccess(state, isCars, clientAbsent);
	}

	public static boolean isVisibleCreatorTaxiName(Enums.OrderState state, boolean isCars, boolean clientAbsent) {
		return creatorTaxiNameAccess.isHaveAccess(state, isCars, clientAbsent);
	}

	public static boolean isVisiblePhone(Enums.OrderState state, boolean isCars, boolean clientAbsent) {
		return phoneAccess.isHaveAccess(state, isCars, clientAbsent);
	}
}
