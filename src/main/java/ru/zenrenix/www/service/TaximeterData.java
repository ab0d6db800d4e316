package ru.zenrenix.www.service;

import android.os.Handler;

import java.util.ArrayList;

import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * The taximeter of the current order or border ride, held by TMService: order state, run state,
 * counted figures, tariff buttons, hand sum, payment split, bill and fiscal data. The screens
 * register their handlers and listeners here.
 */
public class TaximeterData {
	private static UpdateListener updateBill;

	private Enums.OrderState orderState = Enums.OrderState.None;
	private TaximeterState state = TaximeterState.Off;
	private OrderData orderData = new OrderData();
	private DriverInfo drvInfo = new DriverInfo();
	private final ArrayList<RoutePoint> coords = new ArrayList<>();
	private final ArrayList<TMDriverClasses.ListItem> scriptBtnsList = new ArrayList<>();
	private final Bill bill = new Bill();

	// counted by the taximeter
	private float sum = 0;
	private long tripTimeSec = 0;
	private double tripDistance = 0;
	private double speed = 0;
	private String caption = "";
	private final String[] moreStrings = {"", "", "", "", "", ""};
	private float curHandSum = 0;
	private float bankCardSum = 0;
	private boolean stoppingMode = false;
	private boolean tariffButtonsChanged = false;
	private boolean isLastRouteWaiting = false;
	private boolean isLastRouteCalculated = false;
	private boolean finish = false;
	private boolean showingPrint = false;
	private Enums.AutoPayStatusEnum autoPaymentStatus = Enums.AutoPayStatusEnum.None;
	private String qrCode = "";
	private String creatorTaxiPhone = "";

	// settings of the server and the tariff
	private boolean useSystemLog = false;
	private boolean useScript = false;
	private boolean notUseTaximeter = false;
	private boolean visibilityStopingBtn = false;
	private boolean visibilityPausingBtn = false;
	private boolean useCalcTMRoute = false;
	private int calcTMRouteFinishTimeout = 0;
	private boolean useFreeWaitingTime = false;
	private long freeWaitingTime = 0;
	private boolean handSumLessRestrict = false;
	private boolean useAutoPayment = false;
	private boolean needShowCloseDialog = false;
	private boolean tpOrderWasPaid = false;
	private boolean needWaitingForFiscalInfo = false;
	private boolean waitingFiscalDataIsOver = false;

	private Handler updateTaximeterHandler;
	private Handler updateTarriffButton;
	private ResultListener updateTimerListener;
	private UpdateListener updateFiscalInfoListener;

	public static void setUpdateBill(UpdateListener listener) {
		updateBill = listener;
	}

	public OrderData getOrderData() {
		return orderData;
	}

	public Enums.OrderState getOrderState() {
		return orderState;
	}

	public void setOrderState(Enums.OrderState orderState) {
		this.orderState = orderState;
	}

	public TaximeterState getState() {
		return state;
	}

	/** -1 when there is no order (also on a border ride). */
	public int getOrderId() {
		return isExistOrder() && !isBorder() ? orderData.id : -1;
	}

	public boolean isExistOrder() {
		return !orderState.isNone();
	}

	public boolean isBorder() {
		return orderState.isBorder();
	}

	public boolean isTerminated() {
		return state.isTerminated();
	}

	public boolean canNotAmountModifyOrUseTaximeter(float amount) {
		throw new UnsupportedOperationException("gap");
	}

	public boolean isUseSystemLog() {
		return useSystemLog;
	}

	public void addLog(String text, boolean isError) {
		if (isError)
			Logger.error(text);
		else
			Logger.info(text);
	}

	/** Clears the counted figures. */
	public void reset() {
		sum = 0;
		tripTimeSec = 0;
		tripDistance = 0;
		speed = 0;
	}

	public void init() {
		reset();
		finish = false;
		state = TaximeterState.Inited;
	}

	public void off() {
		reset();
		curHandSum = 0;
		stoppingMode = false;
		orderData = new OrderData();
		orderState = Enums.OrderState.None;
		state = TaximeterState.Off;
	}

	public void start() {
		state = TaximeterState.Started;
	}

	public void stop() {
		state = TaximeterState.Stoped;
	}

	public void terminate() {
		state = TaximeterState.Terminated;
	}

	public void startWaiting() {
		state = TaximeterState.Waiting;
	}

	public void stopWaiting() {
		if (state.isWaiting())
			state = TaximeterState.Inited;
	}

	public boolean isUseFreeWaitingTime() {
		return useFreeWaitingTime;
	}

	/** End of the free waiting, epoch ms. */
	public long getFreeWaitingTime() {
		return freeWaitingTime;
	}

	public void finishTaximeterWorking() {
		throw new UnsupportedOperationException("gap");
	}

	public void save() {
		throw new UnsupportedOperationException("gap");
	}

	private float getSum() {
		return orderData.handSum ? curHandSum : sum;
	}

	public String getSumStr() {
		return Utils.amnt2Str(getSum());
	}

	public String getTripTimeSecInStr() {
		return Utils.sec2String(tripTimeSec);
	}

	public double getTripDistance() {
		return tripDistance;
	}

	public double getSpeed() {
		return speed;
	}

	public String getCaption() {
		return caption;
	}

	/** One of the extra lines 0..5; empty when unused. */
	public String getMoreString(int index) {
		return moreStrings[index];
	}

	public boolean isVisibleTariffButton() {
		return !scriptBtnsList.isEmpty();
	}

	/** The tariff buttons as list rows; a pick is handed to onClickTariffButton by its index. */
	@SuppressWarnings("rawtypes")
	public ArrayList getScriptBtnsList() {
		return scriptBtnsList;
	}

	public void setTariffButtonsChanged(boolean changed) {
		tariffButtonsChanged = changed;
	}

	public boolean getTariffButtonsChanged() {
		return tariffButtonsChanged;
	}

	public void onClickTariffButton(int index) {
		throw new UnsupportedOperationException("gap");
	}

	public boolean getVisibilityStopingBtn() {
		return visibilityStopingBtn;
	}

	public boolean getVisibilityPausingBtn() {
		return visibilityPausingBtn;
	}

	public void startOrEndStoppingMode() {
		stoppingMode = !stoppingMode;
	}

	public void startStoppingMode() {
		stoppingMode = true;
	}

	public boolean getStoppingMode() {
		return stoppingMode;
	}

	public boolean getUseCalcTMRoute() {
		return useCalcTMRoute;
	}

	/** Asks for the route of the ride; true when the request went out. */
	public boolean calcRouteInTM(boolean isFinal) {
		throw new UnsupportedOperationException("gap");
	}

	public void setIsLastRouteWaiting(boolean waiting) {
		isLastRouteWaiting = waiting;
	}

	public void setIsLastRouteCalculated(boolean calculated) {
		isLastRouteCalculated = calculated;
	}

	public boolean IsNotLastRouteCalculated() {
		return !isLastRouteCalculated;
	}

	/** Seconds to wait for the route before the order is finished without it. */
	public int getCalcTMRouteFinishTimeout() {
		return calcTMRouteFinishTimeout;
	}

	/** msg.what 0: the figures changed; other: the state changed. */
	public void setUpdateTaximeterHandler(Handler handler) {
		updateTaximeterHandler = handler;
	}

	public void setUpdateTarriffButton(Handler handler) {
		updateTarriffButton = handler;
	}

	public float getCurHandSum() {
		return curHandSum;
	}

	public void setCurHandSum(float sum) {
		curHandSum = sum;
	}

	public void orderRecalcSumParts() {
		orderRecalcSumParts(getSum());
	}

	/** Splits the fare: all cashless for a cashless order, else cash less the bonus and card parts. */
	public void orderRecalcSumParts(float total) {
		if (orderData.isCashless()) {
			orderData.cashlessSum = total;
			orderData.cashSum = 0;
		} else {
			orderData.cashlessSum = 0;
			orderData.cashSum = Math.max(0, total - orderData.bonusSum - bankCardSum);
		}
	}

	/** Whether a hand sum below OrderData.minHandSum is refused. */
	public boolean getHandSumLessRestrict() {
		return handSumLessRestrict;
	}

	public float getBankCardSum() {
		return bankCardSum;
	}

	public boolean isVisibleCashRow() {
		return orderData.cashSum > 0 || orderData.cashlessSum == 0;
	}

	public boolean isVisibleBonusRow() {
		return orderData.isCanUseBonus() || orderData.bonusSum > 0;
	}

	public boolean isVisibleBankCardRow() {
		return bankCardSum > 0;
	}

	public boolean isEnableCashlessButton() {
		return orderData.cashSum > 0;
	}

	public Bill getBill() {
		return bill;
	}

	public boolean getShowingPrint() {
		return showingPrint;
	}

	public boolean isUseAutoPayment() {
		return useAutoPayment;
	}

	public Enums.AutoPayStatusEnum getAutoPaymentStatus() {
		return autoPaymentStatus;
	}

	public boolean needShowCloseDialog() {
		return needShowCloseDialog;
	}

	public boolean tpOrderWasPaid() {
		return tpOrderWasPaid;
	}

	public String getCreatorTaxiPhone() {
		return creatorTaxiPhone;
	}

	public boolean isCanCallCreatorTaxiPhone() {
		return !Utils.isEmpty(creatorTaxiPhone);
	}

	public boolean isFinish() {
		return finish;
	}

	public void terminateOrder(boolean isGood) {
		throw new UnsupportedOperationException("gap");
	}

	public void closeOrder(boolean isGood) {
		throw new UnsupportedOperationException("gap");
	}

	public Object createCheck() {
		throw new UnsupportedOperationException("gap");
	}

	public String getQrCode() {
		return qrCode;
	}

	public boolean needWaitingForFiscalInfo() {
		return needWaitingForFiscalInfo;
	}

	public boolean waitingFiscalDataIsOver() {
		return waitingFiscalDataIsOver;
	}

	/** what 1: pay-type countdown, 2: auto-close countdown (-2 = leave the bill), 3: fiscal wait. */
	public void setUpdateTimerListener(ResultListener listener) {
		updateTimerListener = listener;
	}

	public void setUpdateFiscalInfoListener(UpdateListener listener) {
		updateFiscalInfoListener = listener;
	}

	public void updateOrderData(OrderListItem order) {
		throw new UnsupportedOperationException("gap");
	}

	public ArrayList<RoutePoint> getCoords() {
		return coords;
	}

	public DriverInfo getDrvInfo() {
		return drvInfo;
	}

	public boolean isNotUseTaximeter() {
		return notUseTaximeter;
	}

	public boolean isUseScript() {
		return useScript;
	}

	public void startBorder(boolean hourly, boolean country) {
		throw new UnsupportedOperationException("gap");
	}
}
