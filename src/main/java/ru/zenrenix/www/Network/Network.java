/*
 * Runs one background connection thread that connects, logs in, reads lines and hands each parsed
 * JSON object to the main thread, while a single-thread executor writes every outgoing line in
 * order. The volatile thread field marks which thread owns the connection. connectLoop keeps
 * looping only while it equals the running thread, and post drops any main-thread work queued by a
 * thread that no longer owns it, so answers from two connections never mix. State changes go
 * through setState on the main thread, which updates Core and the one registered listener.
 */
package ru.zenrenix.www.Network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Distrib.DistribCollection;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.Market.Market;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.Storage.OrderFilter.FiltersCollection;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.Photo.PhotoExams;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Priority.Priorities;
import ru.zenrenix.www.Storage.Priority.PriorityManager;
import ru.zenrenix.www.Storage.RefusalReasons.RefusalReasonManager;
import ru.zenrenix.www.Storage.RefusalReasons.RefusalReasons;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.Storage.Tariff.TariffStorage;
import ru.zenrenix.www.Storage.Zone.Zone;
import ru.zenrenix.www.TariffShifts;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.BaseParam;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrdersHistoryList;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.ParkingOrder;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.standout.StandOutWrapper;
import ru.zenrenix.www.utils.Logger;

/**
 * Client of the dispatcher server: TCP to the host and port of the connection settings, UTF-8,
 * one JSON object per line, each with a "cmd". At each connect it logs in with the stored login,
 * password and car id ({"cmd":"login","login","password","carId"}); it reconnects by itself.
 * Each sendXxx sends one request named after the method without "send" (sendParkingRegister ->
 * "parkingRegister"). Answers and pushes go, on the main thread, to their sinks:
 *   auth {code, serverTime, driver, balance, dispPhone} - Core (code 0: logged in), DriverInfo
 *   settings {settings: {ServerSettings field: value}}  - ServerSettings
 *   crewStates {states, current}                        - CrewStates
 *   shift {onShift}                                     - ShiftManager
 *   parkings {list, myParking, position, [ordersWOPark, freePriorOrders, notify]} - Core parks
 *   parkInfo {parkId, crews}                            - Core.setParkingCrews, crews Handler
 *   block {blocked, seconds, balanceLimit, noCoords}    - Core driver block
 *   balance {sum}                                       - Core.setDriverBalanceSum
 *   tariffs {list}, tariffShifts {list}                 - TariffStorage, TariffShifts
 *   parkingOrders {parkId, list}                        - Orders.setParkingOrderList
 *   getOrder, confirmIncomingOrder {code}               - order Handler (0 = given)
 *   getOrderInQueue, confirmOrderInQueue {code}         - Core.ordersQueueHandler
 *   cancelOrder {isPrior}                               - prior cancel / refuse Handler
 *   ordersHistory {OrdersHistoryList}                   - Orders.setOrdersHistoryList
 *   news {list}, newsItem {NewsItem}                    - News
 *   driverAlarm {strings}                               - Core.showDriverAlarm
 *   lostOrder {borderGUID, orderId, forceClose, cancelledState} - Core.processLostOrder
 *   showTaximeter                                       - Core.showTaximeterHandler
 *   authCollision, rushHour {on}, anotherDriver, cantGetOrderOnBreak, cancelOrderDisp,
 *   orderPreGet, curOrderFinishedByDisp {finished}      - Core.sayXxx
 *   driverMessage {opponent, text, time}                - DrvMessages.receive ("0" dispatcher, "@" system, "*" all)
 *   driverMessageDelivered {id}                         - DrvMessages.setDelivered
 *   messageTemplates {list}                             - DrvMessages.setTemplates
 *   markets {list, marketCrewId}                        - MarketsStorage, Core.setMarketCrewId
 *   photoExam {needPlan, maxPhotoSize, planTasks: [{id, name}]} - PhotoStorage (driver's photo inspection)
 *   photoExamPhoto {angleId}                            - PhotoStorage.setPhotoReceived
 *   newOrder {order, timeout}                           - the offered order to confirm: Orders
 *   accept {order, checkAtPlace, confirmTime, enableRefuse} - Orders.setAcceptState
 *   currentOrder {order}                                - Orders.setCurrentOrder (the dispatcher's change)
 *   minutesTemplates {list}, refusalReasons {list}      - Orders, RefusalReasonManager
 *   currentShift {onShift, shift, visibleStartFinish, canBuy, visibleHist} - ShiftManager
 *   shiftPlan {daySec, list}, shiftHist {list}          - ShiftManager, one-shot Handlers
 *   priority {values, sell}                             - PriorityManager
 *   zones {list}                                        - TMService zones
 *   orderFilterParams {allowed, defaults, version}      - OrderFilterStorage
 *   distribParams {allowed, defaults, version, canTurnOff} - DistribOrdersParamsStorage
 */
public class Network {
	/**
	 * Bounds the TCP connect; a host that does not accept in time throws SocketTimeoutException,
	 * which is reported like a missing login answer through Core.sayNoResponse.
	 */
	private static final int CONNECT_TIMEOUT_MS = 5000;
	/** столько ждём ответа на вход, потом "сервер не отвечает" */
	private static final int NO_RESPONSE_MS = 5000;
	/**
	 * Pause between attempts, also used while the network settings are empty, so the loop checks
	 * the settings again every three seconds.
	 */
	private static final int RECONNECT_PAUSE_MS = 3000;
	private static final int LONG_RECONNECT_PAUSE_MS = 30000;

	/**
	 * Double-checked singleton; volatile makes the fully built instance visible to other threads.
	 */
	private static volatile Network instance;

	/**
	 * Written by setState and read from any thread through isConnectionServer.
	 */
	private volatile Enums.NetworkStateEnum connectionState = Enums.NetworkStateEnum.disconected;
	/** пока водитель заблокирован, переподключаемся реже */
	private boolean longReconnectPause = false;

	private UpdateValueListener serverConnectListener;
	private Handler orderRefuseHandler;
	private Handler priorOrderCancelDrvHandler;
	private Handler orderGetedHandler;
	private Handler parkingCrewsHandler;

	private final Gson gson = new Gson();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread, so lines are written whole and in the order send was called.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	/** поток соединения; null - соединение остановлено */
	private volatile Thread thread;
	/**
	 * The current connection's socket, kept so stop and a failed write can close it from other
	 * threads and end a blocked read or connect.
	 */
	private volatile Socket socket;
	private volatile Writer out;

	public static Network getInstance() {
		Network network = instance;
		if (network == null) {
			synchronized (Network.class) {
				network = instance;
				if (network == null)
					instance = network = new Network();
			}
		}
		return network;
	}

	public boolean isConnectionServer() {
		return connectionState == Enums.NetworkStateEnum.connected;
	}

	public Enums.NetworkStateEnum getConnectionServerState() {
		return connectionState;
	}

	/** подключается, если ещё не подключается */
	public synchronized void start() {
		// A second start while a connection thread exists does nothing, even if that thread is
		// sleeping between attempts.
		if (thread != null)
			return;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				connectLoop();
			}
		}, "Network");
		thread.start();
	}

	public synchronized void stop() {
		Thread stopped = thread;
		// Cleared before interrupting, so the loop sees it no longer owns the connection and post
		// drops whatever it had already queued.
		thread = null;
		if (stopped != null)
			stopped.interrupt();
		// Closing the socket makes a blocked readLine or connect fail at once; the interrupt only
		// ends the sleep between attempts.
		closeSocket();
		// Set directly, because the disconnected state posted by the old thread will be dropped
		// once thread is cleared.
		setState(Enums.NetworkStateEnum.disconected);
	}

	/**
	 * Read at each pause between attempts; a sleep already under way keeps its length.
	 */
	public void setLongReconnectPause(boolean longPause) {
		longReconnectPause = longPause;
	}

	/** слушатель сразу получает текущее состояние: true - есть связь с сервером */
	public void setServerConnectListener(UpdateValueListener listener) {
		serverConnectListener = listener;
		if (listener != null)
			listener.update(isConnectionServer());
	}

	public void setOrderRefuseHandler(Handler handler) {
		orderRefuseHandler = handler;
	}

	public void setPriorOrderCancelDrvHandler(Handler handler) {
		priorOrderCancelDrvHandler = handler;
	}

	/** ответ на взятие заказа: msg.what == 0 - заказ отдан водителю */
	public void setOrderGetedHandler(Handler handler) {
		orderGetedHandler = handler;
	}

	public void setParkingCrewsHandler(Handler handler) {
		parkingCrewsHandler = handler;
	}

	public void sendCancelOrder(boolean isPrior, int orderId, int refusalReasonId, String comment) {
		// Example: sendCancelOrder(true, 42, 3, "late") sends
		// {"cmd":"cancelOrder","isPrior":true,"orderId":42,"reasonId":3,"comment":"late"}; the
		// answer's isPrior chooses which handler is told.
		send("cancelOrder", "isPrior", isPrior, "orderId", orderId, "reasonId", refusalReasonId, "comment", comment);
	}

	public void sendGetOrder(OrderListItem item, byte minutes) {
		// minutes travels as a JSON number; the answer's code reaches orderGetedHandler as
		// msg.what.
		send("getOrder", "orderId", item.id, "minutes", minutes);
	}

	public void sendConfirmIncomingOrder(OrderListItem item, byte minutes) {
		send("confirmIncomingOrder", "orderId", item.id, "minutes", minutes);
	}

	public void sendGetOrderInQueue(int orderId) {
		send("getOrderInQueue", "orderId", orderId);
	}

	public void sendConfirmOrderInQueue(int orderId) {
		send("confirmOrderInQueue", "orderId", orderId);
	}

	public void sendSetStateForPartCombinedOrder(int orderId, int state) {
		send("setStateForPartCombinedOrder", "orderId", orderId, "state", state);
	}

	public void sendAtPlace() {
		send("atPlace");
	}

	public void sendInside() {
		send("inside");
	}

	public void sendConnectClientAndDriver(int orderId) {
		send("connectClientAndDriver", "orderId", orderId);
	}

	public void sendRequestOrderById(ArrayList<ParkingOrder> orders) {
		// Gson turns the list into a JSON array with each ParkingOrder written by its fields.
		send("requestOrderById", "orders", orders);
	}

	public void sendSubscribeOrdersReq(int parkId) {
		send("subscribeOrdersReq", "parkId", parkId);
	}

	public void sendUnSubscribeOrdersReq(int parkId) {
		send("unSubscribeOrdersReq", "parkId", parkId);
	}

	public void sendParkingOrdersReq(int parkId) {
		send("parkingOrdersReq", "parkId", parkId);
	}

	public void sendParkInfoReq(int parkId) {
		send("parkInfoReq", "parkId", parkId);
	}

	/** parkId -1 - покинуть стоянку */
	public void sendParkingRegister(int parkId) {
		send("parkingRegister", "parkId", parkId);
	}

	public void sendDriverRelease(TMDriverClasses.DriverRelease driverRelease) {
		// Flattens the release point into lat, lon and name beside the seconds left, instead of
		// sending the nested object.
		send("driverRelease", "lat", driverRelease.routePoint.lat, "lon", driverRelease.routePoint.lon,
				"name", driverRelease.routePoint.name, "seconds", driverRelease.getSecondsLeft(), "parkId", driverRelease.parkId);
	}

	public void sendAlarm() {
		send("alarm");
	}

	/** dayTime 0 - история за сегодня */
	public void sendOrdersHistoryReq(int dayTime) {
		send("ordersHistoryReq", "dayTime", dayTime);
	}

	public void sendRateOrder(int orderId, byte rating, String reward) {
		send("rateOrder", "orderId", orderId, "rating", rating, "reward", reward);
	}

	public void sendNewsItemReq(int newsId) {
		send("newsItemReq", "newsId", newsId);
	}

	/** пустой список - фильтр выключен */
	public void sendOrderFilters(ArrayList<BaseParam> params) {
		send("orderFilters", "params", params);
	}

	public void sendUseDistribOrdersParams(boolean use, boolean useDriverParams) {
		send("useDistribOrdersParams", "use", use, "useDriverParams", useDriverParams);
	}

	public void sendDistribOrdersParams(ArrayList<BaseParam> params) {
		send("distribOrdersParams", "params", params);
	}

	public void sendCrewState(int stateId) {
		send("crewState", "stateId", stateId);
	}

	/** {"cmd": cmd, name: value, ...}; значения переводит Gson. Без соединения запрос теряется. */
	private void send(String cmd, Object... namesAndValues) {
		JsonObject request = new JsonObject();
		request.addProperty("cmd", cmd);
		// Names and values alternate; an odd count throws ArrayIndexOutOfBoundsException and a
		// non-String name throws ClassCastException, both on the caller's thread.
		for (int i = 0; i < namesAndValues.length; i += 2)
			request.add((String) namesAndValues[i], gson.toJsonTree(namesAndValues[i + 1]));
		// Built on the caller's thread, so values are captured at call time even if the objects
		// change before the writer runs.
		final String line = request + "\n";
		writer.execute(new Runnable() {
			@Override
			public void run() {
				// out is read when the task runs, not when send was called, so a request queued
				// during a reconnect goes to whatever connection is up by then, or is dropped.
				Writer w = out;
				if (w == null) {
					Logger.info("Network: not connected, not sent " + line);
					return;
				}
				try {
					w.write(line);
					w.flush();
				} catch (IOException e) {
					Logger.error(e);
					// A failed write closes the socket, so the reading thread's readLine fails and
					// the loop reconnects.
					closeSocket();
				}
			}
		});
	}

	/** Runs in the connection thread until stop(): connect, log in, read, pause, again. */
	private void connectLoop() {
		final Thread me = Thread.currentThread();
		// Leaves the loop once stop has cleared thread or a later start has put another thread
		// there.
		while (thread == me) {
			// While the network preferences count as empty no attempt is made; the loop only
			// sleeps and checks again.
			if (!Preferences.isEmptyNetworkPreference()) {
				postState(me, Enums.NetworkStateEnum.connecting);
				// try-with-resources closes the socket on every exit from the attempt, including a
				// line that fails to parse.
				try (Socket s = new Socket()) {
					// Published before connect, so stop can close a connect still in progress.
					socket = s;
					s.connect(new InetSocketAddress(Preferences.getServerHost().trim(), Preferences.getServerPort()), CONNECT_TIMEOUT_MS);
					out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
					// Goes through the same writer queue as every other request, so anything
					// already queued is handled before it.
					send("login", "login", Preferences.getLogin(), "password", Preferences.getPassword(), "carId", Preferences.getCarId());
					// Only the wait for the first line is bounded: with no line within five
					// seconds the attempt ends in a timeout and Core.sayNoResponse.
					s.setSoTimeout(NO_RESPONSE_MS);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					String line;
					while ((line = in.readLine()) != null) {
						// From the first line on reads wait without limit; the connection ends
						// only on close, error or end of stream.
						s.setSoTimeout(0);
						// A line that is not a JSON object throws here and ends this connection
						// like an I/O error, followed by a reconnect.
						final JsonObject json = JsonParser.parseString(line).getAsJsonObject();
						// Each line is posted separately, so the main thread dispatches them in
						// arrival order.
						post(me, new Runnable() {
							@Override
							public void run() {
								dispatch(json);
							}
						});
					}
				} catch (SocketTimeoutException e) {
					post(me, new Runnable() {
						@Override
						public void run() {
							Core.sayNoResponse();
						}
					});
				} catch (IOException | RuntimeException e) {
					Logger.info("Network: " + e);
				}
				// Cleared before the state post so send stops writing to the dead stream; the next
				// attempt installs new ones.
				out = null;
				socket = null;
				postState(me, Enums.NetworkStateEnum.disconected);
			}
			try {
				// Example: while longReconnectPause is true a lost connection is retried after 30
				// s instead of 3 s.
				Thread.sleep(longReconnectPause ? LONG_RECONNECT_PAUSE_MS : RECONNECT_PAUSE_MS);
			} catch (InterruptedException e) {
				// stop interrupts this sleep; returning here ends the thread without another
				// attempt.
				return;
			}
		}
	}

	private void closeSocket() {
		Socket s = socket;
		if (s != null)
			try {
				s.close();
			} catch (IOException e) {
				Logger.error(e);
			}
	}

	/** на главный поток; после stop() ответы прежнего соединения отбрасываются */
	private void post(final Thread connection, final Runnable runnable) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the main thread when the task runs, not when it was posted.
				if (thread == connection)
					runnable.run();
			}
		});
	}

	private void postState(Thread connection, final Enums.NetworkStateEnum state) {
		post(connection, new Runnable() {
			@Override
			public void run() {
				setState(state);
			}
		});
	}

	/** on the main thread */
	private void setState(Enums.NetworkStateEnum state) {
		// A repeated state is ignored, so the handler and listener hear only real changes.
		if (state == connectionState)
			return;
		connectionState = state;
		if (!isConnectionServer()) {
			// Any state other than connected, connecting included, clears the confirmed flag; only
			// onAuth with code 0 sets it again.
			Core.connectionConfirmed = false;
			// без связи водитель не авторизован, но та же ошибка входа второй раз не показывается
			if (Core.getSuccessAuth()) {
				Core.setLastAuthErrorCode(-2);
				Core.updateHomeFragment();
			}
		}
		// The handler gets the state's number as msg.what.
		Core.networkStateUpdateHandler.sendEmptyMessage(state.getNumber());
		if (serverConnectListener != null)
			serverConnectListener.update(isConnectionServer());
	}

	/** One answer or push, on the main thread. */
	private void dispatch(JsonObject json) {
		try {
			// A message without "cmd" throws here and is only logged by the catch below.
			switch (json.get("cmd").getAsString()) {
				case "auth": onAuth(json); break;
				case "settings":
					// A null target means ServerSettings' static fields are set; names with no
					// matching field are logged and skipped.
					setFields(ServerSettings.class, null, json.getAsJsonObject("settings"));
					Core.checkConnectOBD();
					break;
				case "crewStates":
					// The list is set first, then current, so the current id is looked up in the
					// new list; both calls notify, so the state listener hears twice.
					CrewStates.setCrewStates(list(json, "states", CrewState.class));
					CrewStates.setCurrentCrewState(json.get("current").getAsInt());
					break;
				case "shift": ShiftManager.setOnShift(json.get("onShift").getAsBoolean()); break;
				case "parkings": onParkings(json); break;
				case "parkInfo":
					Core.setParkingCrews(list(json, "crews", TMDriverClasses.CarListItem.class), json.get("parkId").getAsInt());
					if (parkingCrewsHandler != null) parkingCrewsHandler.sendEmptyMessage(0);
					break;
				case "block":
					// The has checks make a missing balanceLimit or noCoords read as false;
					// blocked and seconds must be present.
					Core.setCrewBlockedByBalanceLimit(json.has("balanceLimit") && json.get("balanceLimit").getAsBoolean());
					Core.setCrewBlockedByNoCoords(json.has("noCoords") && json.get("noCoords").getAsBoolean());
					Core.setDriverBlock(json.get("blocked").getAsBoolean(), json.get("seconds").getAsInt());
					Core.updateHomeFragment();
					break;
				case "balance": Core.setDriverBalanceSum(json.get("sum").getAsDouble()); break;
				case "tariffs": TariffStorage.setTariffs(json.get("list").toString()); break;
				case "tariffShifts": TariffShifts.setShifts(json.get("list").toString()); break;
				// The whole message, cmd included, is mapped onto OrderList; Gson ignores members
				// with no matching field.
				case "parkingOrders": Orders.setParkingOrderList(gson.fromJson(json, OrderList.class)); break;
				case "getOrder":
				case "confirmIncomingOrder":
					// getOrder and confirmIncomingOrder share one handler; code becomes msg.what.
					if (orderGetedHandler != null) orderGetedHandler.sendEmptyMessage(json.get("code").getAsInt());
					break;
				case "getOrderInQueue":
				case "confirmOrderInQueue": Core.ordersQueueHandler.sendEmptyMessage(json.get("code").getAsInt()); break;
				case "cancelOrder":
					// isPrior picks which handler hears the cancel; with that handler unset nobody
					// is told.
					Handler handler = json.get("isPrior").getAsBoolean() ? priorOrderCancelDrvHandler : orderRefuseHandler;
					if (handler != null) handler.sendEmptyMessage(0);
					break;
				case "ordersHistory": Orders.setOrdersHistoryList(gson.fromJson(json, OrdersHistoryList.class)); break;
				case "news": News.setNewsList(list(json, "list", NewsItem.class)); break;
				case "newsItem":
					NewsItem newsItem = gson.fromJson(json, NewsItem.class);
					// The cast narrows changeTimeSec to int.
					News.setNewsItem(newsItem.id, newsItem.version, (int) newsItem.changeTimeSec, newsItem.header, newsItem.body);
					break;
				case "driverAlarm":
					Bundle bundle = new Bundle();
					// Every key, cmd included, goes into the bundle as a string; a value that is
					// an object or array throws in getAsString and the whole alarm is dropped.
					for (Map.Entry<String, JsonElement> e : json.entrySet())
						bundle.putString(e.getKey(), e.getValue().getAsString());
					Core.showDriverAlarm(bundle);
					break;
				case "lostOrder":
					Core.processLostOrder(json.get("borderGUID").getAsString(), json.get("orderId").getAsInt(),
							json.get("forceClose").getAsBoolean(), json.get("cancelledState").getAsInt());
					break;
				case "showTaximeter": Core.showTaximeterHandler.sendEmptyMessage(0); break;
				case "authCollision": Core.sayAuthCollision(); break;
				case "rushHour": Core.sayRushHour(json.get("on").getAsBoolean()); break;
				case "anotherDriver": Core.sayAnotherDriver(); break;
				case "cantGetOrderOnBreak": Core.sayCantGetOrderOnBreak(); break;
				case "cancelOrderDisp": Core.sayCancelOrderDisp(); break;
				case "orderPreGet": Core.sayOrderPreGet(); break;
				case "curOrderFinishedByDisp": Core.sayCurOrderFinishedByDisp(json.get("finished").getAsBoolean()); break;
				case "driverMessage":
					DrvMessages.receive(json.get("opponent").getAsString(), json.get("text").getAsString(), json.get("time").getAsLong());
					break;
				case "driverMessageDelivered": DrvMessages.setDelivered(json.get("id").getAsLong()); break;
				case "messageTemplates": DrvMessages.setTemplates(list(json, "list", String.class)); break;
				case "markets":
					MarketsStorage.setMarketData(list(json, "list", Market.class));
					Core.setMarketCrewId(json.get("marketCrewId").getAsString());
					break;
				case "photoExam":
					PhotoStorage.getInstance().setData(gson.fromJson(json, PhotoExams.class), false);
					break;
				case "photoExamPhoto": PhotoStorage.getInstance().setPhotoReceived(json.get("angleId").getAsInt()); break;
				case "newOrder":
					OrderListItem offer = gson.fromJson(json.get("order"), OrderListItem.class);
					// The offer becomes the current order before its timeout and the NewOrder
					// state are set; the sound and the order screen come after, once the order is
					// in place.
					Orders.setCurrentOrder(offer);
					Orders.setTimeoutNewOrder(offer.id, json.get("timeout").getAsInt());
					Core.getTaximeterData().setOrderState(Enums.OrderState.NewOrder);
					SoundWrapper.getInstance().playEvent(SoundEvents.IncomingOrder);
					Core.showCurrentOrder();
					if (Core.isApplicationBroughtToBackground())
						StandOutWrapper.showNewOrder(true);
					break;
				case "accept":
					Orders.setCurrentOrder(gson.fromJson(json.get("order"), OrderListItem.class));
					Orders.setLastConfirmOrder(json.get("confirmTime").getAsLong());
					Orders.setEnableRefuseAfterConfirm(json.get("enableRefuse").getAsBoolean());
					Orders.setAcceptState(json.get("checkAtPlace").getAsBoolean());
					break;
				case "currentOrder": Orders.setCurrentOrder(gson.fromJson(json.get("order"), OrderListItem.class)); break;
				case "minutesTemplates": Orders.setMinutesTemplates(gson.fromJson(json.get("list"), int[].class)); break;
				case "refusalReasons":
					RefusalReasonManager.getInstance().setRefusalReasons(gson.fromJson(json.get("list"), RefusalReasons.class));
					break;
				case "currentShift":
					ShiftManager.setCurrentShift(gson.fromJson(json.get("shift"), Shift.class), json.get("visibleStartFinish").getAsBoolean(),
							json.get("canBuy").getAsBoolean(), json.get("visibleHist").getAsBoolean(), json.get("onShift").getAsBoolean());
					break;
				case "shiftPlan": ShiftManager.setPlanShifts(json.get("daySec").getAsInt(), list(json, "list", Shift.class)); break;
				case "shiftHist": ShiftManager.setHistList(list(json, "list", Shift.class)); break;
				case "priority":
					PriorityManager.getInstance().setPriorities(gson.fromJson(json.get("values"), PriorityManager.DriverPriority.class),
							gson.fromJson(json.get("sell"), Priorities.class));
					break;
				case "zones":
					// Cleared and refilled in place, so code holding the zones list sees the new
					// contents.
					Core.getTMService().getZonesStorage().clearZones();
					Core.getTMService().getZonesStorage().getZones().addAll(list(json, "list", Zone.class));
					break;
				case "orderFilterParams":
					OrderFilterStorage.getInstance().setAllowedArray(gson.fromJson(json.get("allowed"), BaseParam[].class));
					// The defaults are replaced only when the server's version differs from the
					// stored one; the allowed array is replaced every time.
					if (json.get("version").getAsInt() != OrderFilterStorage.getDefaultOrdersFiltersCollectionsVersion())
						OrderFilterStorage.getInstance().setDefaultOrdersFiltersCollections(list(json, "defaults", FiltersCollection.class), json.get("version").getAsInt());
					break;
				case "distribParams":
					// Same version rule as orderFilterParams; canTurnOff and allowed are always
					// replaced.
					DistribOrdersParamsStorage.getInstance().setCanTurnOffDistrib(json.get("canTurnOff").getAsBoolean());
					DistribOrdersParamsStorage.getInstance().setAllowedArray(gson.fromJson(json.get("allowed"), BaseParam[].class));
					if (json.get("version").getAsInt() != DistribOrdersParamsStorage.getDefaultDistribCollectionsVersion())
						DistribOrdersParamsStorage.getInstance().setDefaultDistribCollections(list(json, "defaults", DistribCollection.class), json.get("version").getAsInt());
					break;
				default: Logger.info("Network: unknown answer " + json);
			}
		} catch (RuntimeException e) {
			// ответ, который не разобрать, не должен ронять приложение
			Logger.error(e);
		}
	}

	private void onAuth(JsonObject json) {
		int code = json.get("code").getAsInt();
		// On a rejected login the state is left unchanged, so isConnectionServer stays false and
		// connectionConfirmed stays unset.
		if (code != 0) {
			Core.sayAuthError(code);
			return;
		}
		Core.resetLastAuthErrorCode();
		Core.connectionConfirmed = true;
		// Server minus local clock, in the unit of currentTimeMillis: server 1000500 and local
		// 1000000 give 500.
		Core.setServerTimeDelta(json.get("serverTime").getAsLong() - System.currentTimeMillis());
		Core.setCrittercismUserName(Preferences.getLogin());
		setFields(DriverInfo.class, Core.getTaximeterData().getDrvInfo(), json.getAsJsonObject("driver"));
		Core.setDriverBalanceSum(json.get("balance").getAsDouble());
		Core.setDispPhone(json.get("dispPhone").getAsString());
		Core.loadData();
		// Connected is set last, after the driver data are stored and Core.loadData has been
		// called.
		setState(Enums.NetworkStateEnum.connected);
	}

	private void onParkings(JsonObject json) {
		// Whether ordersWOPark is present decides whether notify and freePriorOrders are read too;
		// without it those values are left unchanged.
		if (json.has("ordersWOPark")) {
			Core.setParkingInfo(gson.fromJson(json.get("notify"), TMDriverClasses.NotifyFreeOrdersOptions.class),
					gson.fromJson(json.get("ordersWOPark"), ParkingItem.class), gson.fromJson(json.get("freePriorOrders"), ParkingItem.class));
			Core.updateFreeOrdersNotifyOptionsChanged();
		}
		// myParking and position must be present; a missing one throws and the parking list below
		// is not updated.
		Core.setMyParking(json.get("myParking").getAsInt());
		Core.getInstance().setMyParkingPosition(json.get("position").getAsInt());
		Core.setParkingList(list(json, "list", ParkingItem.class));
	}

	private <T> ArrayList<T> list(JsonObject json, String name, Class<T> cls) {
		// TypeToken keeps the element type, so the list holds cls instances; a missing member
		// gives null, not an empty list.
		return gson.fromJson(json.get(name), TypeToken.getParameterized(ArrayList.class, cls).getType());
	}

	/** Sets each public field of cls named in values (static fields when target is null). */
	private void setFields(Class<?> cls, Object target, JsonObject values) {
		for (Map.Entry<String, JsonElement> e : values.entrySet()) {
			try {
				// getField finds only public fields, inherited ones included; a name with no such
				// field is logged and the remaining ones are still set.
				Field field = cls.getField(e.getKey());
				// Converted with the field's generic type, so collection fields get typed
				// elements; a value of the wrong shape throws and ends the whole dispatch.
				field.set(target, gson.fromJson(e.getValue(), field.getGenericType()));
			} catch (NoSuchFieldException | IllegalAccessException ex) {
				Logger.info("Network: no field " + cls.getSimpleName() + "." + e.getKey());
			}
		}
	}

	/** opponent: "0" dispatcher, "*" all drivers, or a driver's name */
	public void sendDriverMessage(long id, String opponent, String text) {
		send("driverMessage", "id", id, "opponent", opponent, "text", text);
	}

	/** photo: the JPEG in Base64 */
	public void sendPhotoExamPhoto(int angleId, String photo) {
		send("photoExamPhoto", "angleId", angleId, "photo", photo);
	}

	/** The order (or the border ride of borderGUID) is over: its sum and parts, paid (isGood) or not. */
	public void sendCloseOrder(int orderId, String borderGUID, boolean isGood, float sum, float cashSum, float cashlessSum,
			float bonusSum, double distance, long tripTimeSec) {
		// tripTimeSec goes out under the name "tripTime".
		send("closeOrder", "orderId", orderId, "borderGUID", borderGUID, "isGood", isGood, "sum", sum, "cashSum", cashSum,
				"cashlessSum", cashlessSum, "bonusSum", bonusSum, "distance", distance, "tripTime", tripTimeSec);
	}

	public void sendStartOrSelectShift() {
		send("startOrSelectShift");
	}

	public void sendOffShift() {
		send("offShift");
	}

	/** daySec 0 - план на сегодня */
	public void sendShiftPlanReq(int daySec) {
		send("shiftPlanReq", "daySec", daySec);
	}

	public void sendBuyShift(int shiftId) {
		send("buyShift", "shiftId", shiftId);
	}

	public void sendShiftHistReq() {
		send("shiftHistReq");
	}

	public void sendSellShift(int shiftId) {
		send("sellShift", "shiftId", shiftId);
	}

	public void sendBuyPriority(int priorityId) {
		send("buyPriority", "priorityId", priorityId);
	}
}
