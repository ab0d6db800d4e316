/*
 * Runs one order or border ride from boarding to the closed bill. A server order arrives through
 * updateOrderData, which copies it into OrderData and sets the tariff; startBorder does the same
 * for a street ride with a border tariff. init, start, stop, startWaiting and terminate move the
 * run state, while a one-second timer calls tick() to add distance and time and recompute the sum.
 * finishTaximeterWorking builds the bill and splits the sum, terminateOrder sends the order to the
 * server and closeOrder ends it. save() runs after most changes, so load() can resume.
 */
package ru.zenrenix.www.service;

import android.location.Location;
import android.os.Handler;
import android.view.View;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.UUID;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.Storage.Tariff.TariffStorage;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.printer.PrinterManager;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * The taximeter of the current order or border ride, held by TMService: order state, run state,
 * the figures counted each second by the order's tariff from the GPS fixes (distance, ride time,
 * paid waiting, stops, tariff buttons), hand sum, payment split and bill. save() keeps it in the
 * app's files and load() brings it back at the next start; terminateOrder() tells the server the
 * order is over. The screens register their handlers and listeners here.
 */
public class TaximeterData {
	/**
	 * The file holds this object's Gson JSON as a string; load() accepts nothing else.
	 */
	private static final String FILE_NAME = "taximeter.dat";
	private static final Gson gson = new Gson();
	/**
	 * Static, so one bill listener serves every instance, and Gson leaves it out of the saved
	 * JSON.
	 */
	private static UpdateListener updateBill;

	private Enums.OrderState orderState = Enums.OrderState.None;
	private TaximeterState state = TaximeterState.Off;
	private OrderData orderData = new OrderData();
	private Tariff tariff = new Tariff();
	/**
	 * Filled only by finishTaximeterWorking, which clears it first.
	 */
	private Bill bill = new Bill();

	// counted by the taximeter
	private float sum = 0;
	/**
	 * Seconds spent in Started; this includes stopSec, which calcSum moves from the minute price
	 * to the waiting price.
	 */
	private long tripTimeSec = 0;
	private long stopSec = 0;
	/**
	 * Paid waiting seconds, counted only in Waiting; reset() keeps them and off() clears them.
	 */
	private long waitSec = 0;
	/**
	 * Kilometres, added each Started second from the distance between GPS fixes.
	 */
	private double tripDistance = 0;
	/**
	 * km/h from the last Started tick; stop() and terminate() zero it, since ticks outside Started
	 * leave it unchanged.
	 */
	private double speed = 0;
	/** How often each tariff button was pressed. */
	private int[] buttonPresses = new int[0];
	/**
	 * Used in place of sum when the order has a hand sum.
	 */
	private float curHandSum = 0;
	/**
	 * While this is on in Started, each second also counts as a stop.
	 */
	private boolean stoppingMode = false;
	private boolean tariffButtonsChanged = false;
	private boolean isLastRouteWaiting = false;
	private boolean isLastRouteCalculated = false;
	private boolean finish = false;
	private boolean showingPrint = false;
	/** End of the free waiting at the source, epoch ms; 0 = none. */
	private long freeWaitingTime = 0;

	// what this server doesn't send: the taximeter runs on every order, without scripts, TM route
	// calculation, card payment in the client's app, fiscal data or a partner's phone
	private static final boolean useSystemLog = false;
	/**
	 * Gson skips static fields, so these are not in the saved JSON, and the getters that return
	 * them always give the same value.
	 */
	private static final boolean useScript = false;
	private static final boolean notUseTaximeter = false;
	private static final boolean useCalcTMRoute = false;
	private static final int calcTMRouteFinishTimeout = 0;
	private static final boolean useAutoPayment = false;
	private static final float bankCardSum = 0;
	private static final String qrCode = "";
	private static final String creatorTaxiPhone = "";

	/**
	 * Gson skips transient fields, so save() writes none of these, and the handlers and listeners
	 * must be set again after a restart.
	 */
	private transient DriverInfo drvInfo = new DriverInfo();
	/** The GPS fix of the last tick; 0/0 = none yet. */
	private transient double lastLat = 0;
	/**
	 * Transient, so after load() the first tick with a fix only records that fix and counts no
	 * distance.
	 */
	private transient double lastLon = 0;
	private transient Handler updateTaximeterHandler;
	private transient Handler updateTarriffButton;
	private transient ResultListener updateTimerListener;
	private transient UpdateListener updateFiscalInfoListener;
	/**
	 * final and transient: never saved, created together with the object, and started by load()
	 * when an order exists.
	 */
	private final transient EverySecTimer timer = new EverySecTimer() {
		@Override
		public void onTick() {
			tick();
		}
	};

	/** The taximeter that save() left, going on where it stopped, or a new one. */
	public static TaximeterData load() {
		// A missing file, a value that is not a String or unreadable JSON all give a new, empty
		// taximeter.
		Object saved = Utils.loadFileBySerializable(FILE_NAME);
		TaximeterData data = null;
		try {
			data = saved instanceof String ? gson.fromJson((String) saved, TaximeterData.class) : null;
		} catch (RuntimeException e) {
			Logger.error(e);
		}
		if (data == null)
			return new TaximeterData();
		// The timer restarts only for an order in progress; a taximeter saved by off() has state
		// None and stays idle.
		if (data.isExistOrder())
			data.timer.start();
		return data;
	}

	public static void setUpdateBill(UpdateListener listener) {
		updateBill = listener;
	}

	private static void updateBill() {
		if (updateBill != null)
			updateBill.update();
	}

	public OrderData getOrderData() {
		return orderData;
	}

	public Enums.OrderState getOrderState() {
		return orderState;
	}

	/** At the source the free waiting of the order's tariff begins. */
	public void setOrderState(Enums.OrderState orderState) {
		// The deadline is set only on the change into AtPlace, so a repeated AtPlace keeps it.
		// E.g. 5 free minutes give now + 300000 ms, and 0 minutes give no free waiting.
		if (orderState == Enums.OrderState.AtPlace && this.orderState != orderState) {
			int freeMinutes = getOrderTariff().freeWaitMinutes;
			freeWaitingTime = freeMinutes > 0 ? System.currentTimeMillis() + freeMinutes * 60000L : 0;
		}
		this.orderState = orderState;
		// Any state other than None runs the timer; tick() still counts nothing until Started or
		// Waiting.
		if (!orderState.isNone())
			timer.start();
	}

	/** The tariff of the current order; its data reach the taximeter a moment later. */
	private Tariff getOrderTariff() {
		OrderListItem order = Orders.getCurrentOrder();
		// With no current order, the taximeter's own tariff is used, e.g. on a border ride.
		return order != null ? TariffStorage.getTariff(order.tariffId) : tariff;
	}

	public TaximeterState getState() {
		return state;
	}

	/** -1 when there is no order (also on a border ride). */
	public int getOrderId() {
		// A border ride reports -1 even though it exists; its borderGUID identifies it instead.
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

	/** The order's sum is fixed, so the taximeter has nothing to count. */
	public boolean canNotAmountModifyOrUseTaximeter(float amount) {
		// notUseTaximeter is false here, so this comes down to a positive amount on a fixed-sum
		// tariff; && binds before ||.
		return notUseTaximeter || amount > 0 && getOrderTariff().fixedSum;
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

	/** Clears the figures of the ride; paid waiting at the source stays in the sum. */
	public void reset() {
		tripTimeSec = 0;
		stopSec = 0;
		tripDistance = 0;
		speed = 0;
		// Sized to the current tariff, which drops the counts of earlier presses.
		buttonPresses = new int[tariff.buttons.length];
		// Recomputed so the sum already shows boarding, the minimum and the waiting paid before
		// the ride starts.
		sum = calcSum();
	}

	/** The client is inside: the ride is ready to start, and the countdowns to the source end. */
	public void init() {
		// Stops the order countdowns in Orders before the ride begins.
		Orders.stopTimer();
		reset();
		finish = false;
		showingPrint = false;
		state = TaximeterState.Inited;
		timer.start();
		// what 1 tells the screen that the run state changed.
		notifyTaximeter(1);
	}

	public void off() {
		timer.stop();
		reset();
		waitSec = 0;
		curHandSum = 0;
		stoppingMode = false;
		freeWaitingTime = 0;
		// New order and tariff objects, so no field of the finished order carries over.
		orderData = new OrderData();
		tariff = new Tariff();
		orderState = Enums.OrderState.None;
		state = TaximeterState.Off;
		// Saved at once, so after a restart load() finds no order.
		save();
	}

	public void start() {
		setState(TaximeterState.Started);
	}

	public void stop() {
		// Zeroed here because tick() no longer updates speed outside Started.
		speed = 0;
		setState(TaximeterState.Stoped);
	}

	public void terminate() {
		speed = 0;
		setState(TaximeterState.Terminated);
	}

	/** Paid waiting at the source: the free waiting is over. */
	public void startWaiting() {
		setState(TaximeterState.Waiting);
		// The timer is also started here, so waiting is counted even if nothing started the timer
		// before.
		timer.start();
	}

	public void stopWaiting() {
		// Only Waiting returns to Inited; in any other state this does nothing.
		if (state.isWaiting())
			setState(TaximeterState.Inited);
	}

	private void setState(TaximeterState state) {
		this.state = state;
		notifyTaximeter(1);
	}

	public boolean isUseFreeWaitingTime() {
		return freeWaitingTime > 0;
	}

	/** End of the free waiting, epoch ms. */
	public long getFreeWaitingTime() {
		return freeWaitingTime;
	}

	/** Each second: the way since the last fix and the time, as the run state counts them. */
	private void tick() {
		GPSLocationManager gps = Core.getTMService() != null ? Core.getTMService().getGPSLocationManager() : null;
		double km = 0;
		// 0/0 counts as no fix, so no distance is measured from or to it.
		if (gps != null && (gps.getLat() != 0 || gps.getLon() != 0)) {
			if (lastLat != 0 || lastLon != 0) {
				float[] meters = new float[1];
				// The distance between the fixes seen at two ticks; an unchanged fix gives 0.
				Location.distanceBetween(lastLat, lastLon, gps.getLat(), gps.getLon(), meters);
				km = meters[0] / 1000.0;
			}
			// The last fix moves on at every tick, in any state, so distance covered before
			// Started isn't added to the ride.
			lastLat = gps.getLat();
			lastLon = gps.getLon();
		}
		if (state.isStarted()) {
			tripTimeSec++;
			tripDistance += km;
			// Kilometres in one second times 3600 gives km/h, e.g. 0.01 km in a tick gives 36
			// km/h.
			speed = km * 3600;
			// A stop second also stays in tripTimeSec; calcSum charges it at the waiting price
			// instead of the minute price.
			if (stoppingMode)
				stopSec++;
		} else if (state.isWaiting())
			waitSec++;
		else
			return;
		// Off, Inited, Stoped and Terminated return above, so only the counting states change the
		// sum.
		sum = calcSum();
		notifyTaximeter(0);
	}

	/** The fare by the tariff, at least its minimum; a fixed-sum order costs its amount. */
	private float calcSum() {
		// A fixed-sum order with a known amount ignores all the counted figures.
		if (tariff.fixedSum && orderData.amount > 0)
			return orderData.amount;
		// E.g. boarding 100, 5 km at 30, a 600 s ride with 120 s stopped at 10 a minute, and 60 s
		// waiting at 6 a minute: 100 + 150 + 80 + (60 + 120) × 6 / 60 = 348.
		float total = tariff.boarding + (float) tripDistance * tariff.kmPrice
				+ (tripTimeSec - stopSec) * tariff.minutePrice / 60 + (waitSec + stopSec) * tariff.waitPrice / 60;
		// Bounded by both lengths, so a presses array of another size never reads past either
		// array.
		for (int i = 0; i < buttonPresses.length && i < tariff.buttons.length; i++)
			total += buttonPresses[i] * tariff.buttons[i].sum;
		// With a minSum of 400, the example above gives 400; the larger of the total and the
		// minimum is then passed to Utils.RoundSumm with 2.
		return (float) Utils.RoundSumm(Math.max(total, tariff.minSum), 2);
	}

	private void notifyTaximeter(int what) {
		// With no handler set, no message is sent.
		if (updateTaximeterHandler != null)
			updateTaximeterHandler.sendEmptyMessage(what);
	}

	/** The ride is over: its bill is made and the sum split into its parts. */
	public void finishTaximeterWorking() {
		bill.clear();
		bill.add(Core.getString(R.string.order_str_tariff), tariff.name);
		// There are three forms: a hand sum gives one sum line, a fixed sum with an amount gives
		// one line, and otherwise each part of calcSum gets a line of its own.
		if (orderData.handSum)
			bill.add(Core.getString(R.string.s_stat_text_summ), Utils.amnt2Str(curHandSum));
		else if (tariff.fixedSum && orderData.amount > 0)
			bill.add(Core.getString(R.string.s_stat_text_summ), Utils.amnt2Str(orderData.amount));
		else {
			bill.add(Core.getString(R.string.bill_boarding), Utils.amnt2Str(tariff.boarding));
			bill.add(Core.getString(R.string.bill_way) + " " + Core.getStringDist(tripDistance), Utils.amnt2Str(tripDistance * tariff.kmPrice));
			bill.add(Core.getString(R.string.bill_time) + " " + Utils.sec2String(tripTimeSec - stopSec),
					Utils.amnt2Str((tripTimeSec - stopSec) * tariff.minutePrice / 60));
			// Waiting and stop time share one line, matching how calcSum charges them.
			if (waitSec + stopSec > 0)
				bill.add(Core.getString(R.string.bill_waiting) + " " + Utils.sec2String(waitSec + stopSec),
						Utils.amnt2Str((waitSec + stopSec) * tariff.waitPrice / 60));
			for (int i = 0; i < buttonPresses.length && i < tariff.buttons.length; i++)
				if (buttonPresses[i] > 0)
					bill.add(tariff.buttons[i].name + " ×" + buttonPresses[i], Utils.amnt2Str(buttonPresses[i] * tariff.buttons[i].sum));
			// In this branch the minimum is listed whether or not the counted parts exceed it.
			bill.add(Core.getString(R.string.bill_min_sum), Utils.amnt2Str(tariff.minSum));
		}
		// The split uses the hand sum when the order has one, and the counted sum otherwise.
		orderRecalcSumParts();
		save();
	}

	/** Kept in the app's files until the order is over. */
	public void save() {
		// Only fields that are neither transient nor static go into the JSON.
		Utils.saveFileBySerializable(FILE_NAME, gson.toJson(this));
	}

	private float getSum() {
		// The screens, the bill parts and the server all take the sum from here, so a hand-sum
		// order reports curHandSum.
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
		return tariff.name;
	}

	/** The extra lines 0..5: paid waiting, stops and the pressed tariff buttons; empty when unused. */
	public String getMoreString(int index) {
		// The list is rebuilt on each call, so indices shift as figures appear. E.g. 90 s of
		// waiting, no stops and button 0 pressed twice give index 0 the waiting line, index 1
		// "name ×2" and index 2 "".
		ArrayList<String> lines = new ArrayList<>();
		if (waitSec > 0)
			lines.add(Core.getString(R.string.bill_waiting) + " " + Utils.sec2String(waitSec));
		if (stopSec > 0)
			lines.add(Core.getString(R.string.route_point_stop) + " " + Utils.sec2String(stopSec));
		for (int i = 0; i < buttonPresses.length && i < tariff.buttons.length; i++)
			if (buttonPresses[i] > 0)
				lines.add(tariff.buttons[i].name + " ×" + buttonPresses[i]);
		return index < lines.size() ? lines.get(index) : "";
	}

	public boolean isVisibleTariffButton() {
		return tariff.buttons.length > 0;
	}

	/**
	 * The tariff buttons as list rows. A row's own listener presses the button; its code "-1"
	 * keeps the position, which the hand-sum screen also hands on, from pressing it again.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getScriptBtnsList() {
		ArrayList<TMDriverClasses.ListItem> list = new ArrayList<>();
		for (int i = 0; i < tariff.buttons.length; i++) {
			final int index = i;
			// The row id is the button's index; the text adds the formatted price after a plus
			// sign.
			TMDriverClasses.ListItem item = new TMDriverClasses.ListItem(i, tariff.buttons[i].name + " +" + Utils.amnt2Str(tariff.buttons[i].sum));
			item.codeReturn = "-1";
			item.listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is captured per row, so each row presses its own button.
					onClickTariffButton(index);
				}
			};
			list.add(item);
		}
		return list;
	}

	public void setTariffButtonsChanged(boolean changed) {
		tariffButtonsChanged = changed;
	}

	public boolean getTariffButtonsChanged() {
		return tariffButtonsChanged;
	}

	public void onClickTariffButton(int index) {
		// An index past the current tariff's buttons is ignored.
		if (index >= tariff.buttons.length)
			return;
		// Resizing here starts all counts over; this happens when the array no longer matches the
		// tariff.
		if (buttonPresses.length != tariff.buttons.length)
			buttonPresses = new int[tariff.buttons.length];
		buttonPresses[index]++;
		sum = calcSum();
		notifyTaximeter(0);
		// Saved after each press, so a restart keeps it.
		save();
	}

	public boolean getVisibilityStopingBtn() {
		return tariff.canStop;
	}

	public boolean getVisibilityPausingBtn() {
		return tariff.canPause;
	}

	public void startOrEndStoppingMode() {
		// Toggles the mode; tick() counts stop seconds only while Started.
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

	/** The server calculates no route here (getUseCalcTMRoute is off), so no request goes out. */
	public boolean calcRouteInTM(boolean isFinal) {
		return false;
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
			// The whole total goes to cashless; the bonus isn't subtracted.
			orderData.cashlessSum = total;
			orderData.cashSum = 0;
		} else {
			orderData.cashlessSum = 0;
			// E.g. a total of 500 with a bonus of 100 leaves 400 in cash, while a bonus of 600
			// leaves 0 rather than a negative part; bankCardSum is 0 here.
			orderData.cashSum = Math.max(0, total - orderData.bonusSum - bankCardSum);
		}
	}

	/** Whether a hand sum below OrderData.minHandSum is refused. */
	public boolean getHandSumLessRestrict() {
		return orderData.minHandSum > 0;
	}

	public float getBankCardSum() {
		return bankCardSum;
	}

	public boolean isVisibleCashRow() {
		// With both parts at 0 the cash row still shows, so an empty bill has a cash line.
		return orderData.cashSum > 0 || orderData.cashlessSum == 0;
	}

	public boolean isVisibleBonusRow() {
		return orderData.isCanUseBonus() || orderData.bonusSum > 0;
	}

	public boolean isVisibleBankCardRow() {
		return bankCardSum > 0;
	}

	public boolean isEnableCashlessButton() {
		// Enabled only while some cash part remains.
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
		return Enums.AutoPayStatusEnum.None;
	}

	/** Whether the client may still be paying in the app: never without auto payment. */
	public boolean needShowCloseDialog() {
		return useAutoPayment;
	}

	public boolean tpOrderWasPaid() {
		return false;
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

	/**
	 * The bill is settled, paid (isGood) or not: the server gets the order's sum and parts. With a
	 * receipt printer or the service's fiscal box the bill stays for printing, else it closes.
	 */
	public void terminateOrder(boolean isGood) {
		// The parts are recomputed first, so the server gets the split of the current sum.
		orderRecalcSumParts();
		// getOrderId gives -1 on a border ride, where borderGUID identifies the ride instead.
		Network.getInstance().sendCloseOrder(getOrderId(), orderData.borderGUID, isGood, getSum(), orderData.cashSum,
				orderData.cashlessSum, orderData.bonusSum, tripDistance, tripTimeSec);
		// With a printer or fiscal box, the order stays open with showingPrint set and saved;
		// closeOrder is not called here.
		if (PrinterManager.isUsePrinter() || ServerSettings.hasOwnFiscalBox()) {
			showingPrint = true;
			save();
			updateBill();
		} else
			closeOrder(isGood);
	}

	/** The order is over: it may be rated, and the order screens close. */
	public void closeOrder(boolean isGood) {
		finish = true;
		if (!isBorder()) {
			// Only real orders are kept as the last order, with the final sum and the server's
			// time.
			orderData.amount = getSum();
			orderData.finishTime = Core.getServerCurrentTimeMillis();
			Orders.setLastOrder(orderData);
		}
		// A current order is cleared; when there is none, Core.closeOrder is called instead.
		if (Orders.getCurrentOrder() != null)
			Orders.setCurrentOrder(null);
		else
			Core.closeOrder();
		updateBill();
	}

	/** The receipt: bill number, its lines and the sum's parts. */
	public Object createCheck() {
		// Each bill line becomes "label: value", followed by the cash, cashless and bonus parts
		// and the total, one per line.
		StringBuilder check = new StringBuilder(orderData.getBillNumber(Core.getApplication())).append('\n');
		for (String[] line : bill.getLines())
			check.append(line[0]).append(": ").append(line[1]).append('\n');
		check.append(Core.getString(R.string.s_cash)).append(": ").append(Utils.amnt2Str(orderData.cashSum)).append('\n')
				.append(Core.getString(R.string.s_cashless)).append(": ").append(Utils.amnt2Str(orderData.cashlessSum)).append('\n')
				.append(Core.getString(R.string.s_bonus)).append(": ").append(Utils.amnt2Str(orderData.bonusSum)).append('\n')
				.append(Core.getString(R.string.s_stat_text_summ)).append(": ").append(getSumStr());
		return check.toString();
	}

	public String getQrCode() {
		return qrCode;
	}

	public boolean needWaitingForFiscalInfo() {
		return false;
	}

	public boolean waitingFiscalDataIsOver() {
		return true;
	}

	/** what 1: pay-type countdown, 2: auto-close countdown (-2 = leave the bill), 3: fiscal wait. */
	public void setUpdateTimerListener(ResultListener listener) {
		updateTimerListener = listener;
	}

	public void setUpdateFiscalInfoListener(UpdateListener listener) {
		updateFiscalInfoListener = listener;
	}

	/** The order as the server sent it last, with its tariff; the sum follows at once. */
	public void updateOrderData(OrderListItem order) {
		// A Gson round trip copies the fields whose JSON names match; OrderData fields with no
		// match keep their defaults.
		OrderData data = gson.fromJson(gson.toJson(order), OrderData.class);
		Tariff newTariff = TariffStorage.getTariff(order.tariffId);
		data.handSum = newTariff.handSum;
		// E.g. a hand-sum tariff with a minSum of 300 sets 300, and any other tariff sets 0.
		data.minHandSum = newTariff.handSum ? newTariff.minSum : 0;
		data.phone = order.clientPhone;
		orderData = data;
		setTariff(newTariff);
	}

	private void setTariff(Tariff newTariff) {
		// The presses reset only when the button count changes; a new tariff with the same count
		// keeps the earlier counts.
		if (newTariff.buttons.length != tariff.buttons.length) {
			buttonPresses = new int[newTariff.buttons.length];
			tariffButtonsChanged = true;
			if (updateTarriffButton != null)
				updateTarriffButton.sendEmptyMessage(0);
		}
		tariff = newTariff;
		// Recomputed at once, so the shown sum follows the new tariff.
		sum = calcSum();
		notifyTaximeter(0);
		save();
	}

	/** The ride of that route, for the map. */
	public ArrayList<RoutePoint> getCoords() {
		return orderData.route;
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

	/** A ride picked up in the street, by the border tariff of its kind. */
	public void startBorder(boolean hourly, boolean country) {
		// off() clears the earlier order and saves first, so the border ride starts from zero.
		off();
		orderData.borderGUID = UUID.randomUUID().toString();
		orderData.isHourly = hourly;
		orderData.isCountry = country;
		Tariff borderTariff = TariffStorage.getBorderTariff(hourly, country);
		orderData.handSum = borderTariff.handSum;
		orderData.minHandSum = borderTariff.handSum ? borderTariff.minSum : 0;
		// Set directly rather than through setOrderState, so no free waiting starts.
		orderState = Enums.OrderState.Border;
		setTariff(borderTariff);
		// init leaves the ride in Inited with the timer running; start() begins the counting.
		init();
	}
}
