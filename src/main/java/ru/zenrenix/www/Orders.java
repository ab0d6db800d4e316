/*
 * Keeps the driver app's order state in static fields and moves it through its stages. Per-park
 * order lists arrive through setParkingOrderList. The driver takes an order with getOrder or
 * confirmOrder, the server reply makes it the current order, and setAcceptState, atPlace and
 * startWaiting advance the taximeter's order state. One shared EverySecTimer counts down the stage
 * in progress, using receipt, confirm and accept times that saveOrderTimes writes to a private XML
 * file and loadOrderTimes restores. Order list screens register a Handler per park, which receives
 * the park id as a message after each list refresh; startRequestOrder and stopRequestOrder either
 * poll or subscribe for those lists. getText builds the order card, where server visibility
 * settings hide fields unless the order is an OEC order.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Storage.Market.Market;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrdersHistoryList;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.OrderHistAct;
import ru.zenrenix.www.ui.OrderHistListAct;
import ru.zenrenix.www.ui.OrderRatingActivity;
import ru.zenrenix.www.ui.OrdersListAct;
import ru.zenrenix.www.ui.fragments.CommonFragment;
import ru.zenrenix.www.ui.fragments.OrderHomeFragment;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class Orders {
	/**
	 * History list read by the history screens. It is null until the first setOrdersHistoryList,
	 * and the next/previous day requests and the history index checks dereference it.
	 */
	private static OrdersHistoryList ordersHistoryList;
	/**
	 * Pending one-shot callback for the history request in flight. setOrdersHistoryList fires it
	 * when the list arrives and then drops it, so a newer request replaces an unanswered older
	 * one.
	 */
	private static Handler ordersHistoryHandler;
	
	/**
	 * The single countdown for the current stage. Each set*TimerSettings stops the previous timer
	 * before replacing it, so at most one of the confirm, accept and at-place countdowns runs at a
	 * time.
	 */
	private static EverySecTimer timer;
	
	private static Order lastOrder; // last order use for set rate
    private static final long RATING_FINISH_TIME = 10*60*1000; //10 min
    
	private static long newOrderTime; // время получения нового заказа
	private static int timeoutNewOrder; // таймаут ожидания исполнения прогресс-бара новых заказов

	/**
	 * Park read by getOrderById and by the default case of getOrderByTypeAndIndex.
	 * setParkingOrderList updates it for every park id except -3 and -4.
	 */
	static int currentParkId;
	private static int requestOrderParkId; // parkId посланного запроса на получение списка заказов
	private static SparseArray<OrderList> orderListMap = new SparseArray<>(); //list all orders in park
	private static SparseArray<Handler> parkOrdersHandlerMap = new SparseArray<>();//handlers for order list activity
	private static ArrayList<OrderListItem> rejectOrderListItems = new ArrayList<>(); //list rejected orders id when refresh order list
	
	/**
	 * Id of the order taken with a zero-minute request in getOrder or confirmOrder. It is reset to
	 * -1 when the current order is cleared, is read by isNeedAtPlace and
	 * checkNeedCloseOrderViewAct, and is not written to orderTimes.xml.
	 */
	private static int usedAtPlaceButtonOrderId;
	
	/**
	 * Registers the fragment that the show* methods draw into. While it is null, those methods
	 * fall back to MainActivity's static screens.
	 */
	public static void setOrderHomeFragment(OrderHomeFragment orderHomeFragment) {
		Orders.orderHomeFragment = orderHomeFragment;
	}

	private static OrderHomeFragment orderHomeFragment;

    /**
     * Implemented by the screen that shows one order, so list refreshes can find out which order
     * is open and close it through finish.
     */
    public interface IOrderView{
        public Enums.OrderViewActEnum getType();
        public OrderListItem getOrder();
        public int getOrderId();
        public int getParkId();
        public void finish();
    };

    public interface IOnTick{
	    /**
	     * Callback order home fragment for update time
	     * @param orderID For use when show not active order
	     * @param time in second
	     */
        public void onTick(final int orderID, final int time);
    };
    
    /**
     * Delay of 60000 ms before unSubscribeOrdersTimer drops a park subscription after that park's
     * list is left.
     */
    private final static int UN_SUBSCRIBE_ORDERS_TIME = 1 * 60 * 1000;
	/**
	 * Polling timer, used only when subscriptions are off. It is stopped and replaced whenever a
	 * different park is requested.
	 */
	private static EverySecTimer requestOrdersTimer;
	
	/**
	 * Set by the open order screen; null when no order screen is open, in which case
	 * closeOrderView and the list checks do nothing.
	 */
	private static IOrderView currentShowOrderView;
	
	/**
	 * Driver-side switch, combined with the server's time limit in getEnableRefuseAfterConfirm.
	 */
	private static boolean enableRefuseAfterConfirm = true;

	/**
	 * Records the accept moment both in lastAcceptServerOrderTime and in the persisted
	 * lastAcceptOrderTime, then either moves a combined order inside or sets Accepted. The
	 * at-place check is posted before the state change but runs later, so an order that needs
	 * AtPlace ends in that state and not in Accepted. Requires a non-null current order.
	 */
	public static void setAcceptState(boolean checkAtPlace){
		setAcceptServerOrderTime();
		setLastAcceptOrderTime();
		if(currentOrder.isCombinedOrders){
			Core.insideOrder(true);
		}else{
			if(checkAtPlace){
				checkNeedAtPlace();
			}
			Core.getTaximeterData().setOrderState(Enums.OrderState.Accepted);
		}
	}

	/**
	 * A new Handler defers atPlace to a later message on the calling thread's looper, which runs
	 * after setAcceptState has set Accepted. Creating the Handler requires that thread to have a
	 * Looper.
	 */
	private static void checkNeedAtPlace() {
		if(isNeedAtPlace()){
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					atPlace(Core.getMainActivity());
				}
			}.sendEmptyMessage(0);
		}
	}

	/**
	 * needByButton holds only when all of these are true: the order was taken with a zero-minute
	 * request, it is not prior, and it was not taken with the accept button while that button is
	 * enabled. The && binds tighter than || inside the negation. needByAmount holds for a
	 * non-market order when the driver at-place setting is off and
	 * canNotAmountModifyOrUseTaximeter returns true for the order's amount.
	 */
	private static boolean isNeedAtPlace() {
		boolean needByButton = !(ServerSettings.isUseAcceptButton()
				&& (currentOrder.id == usedAcceptButtonOrderId)
				|| usedAtPlaceButtonOrderId != currentOrder.id
				|| currentOrder.isPrior);

		boolean needByAmount = !(currentOrder.isMarket())
				&& !ServerSettings.isUseDriverAtPlace()
				&& Core.getTaximeterData().canNotAmountModifyOrUseTaximeter(
				currentOrder.amount);
		return needByButton || needByAmount;
	}

	/**
	 * The at-place signal is sent first. With a current order, the method sets AtPlace, records
	 * the at-place time, and redraws the order only on a real change of state, so repeated calls
	 * do not show it again. Without a current order, it only opens the current-order screen, and
	 * only when a context is given. The taximeter data is reset in both branches.
	 */
	public static void atPlace(Context context) {
        Network.getInstance().sendAtPlace();

        if(Core.getTaximeterData().isUseSystemLog())
		    Core.getTaximeterData().addLog("Orders.atPlace()", false);

        if (Orders.getCurrentOrder() != null){
            Enums.OrderState oldState = Core.getTaximeterData().getOrderState();

            if(Core.getTaximeterData().isUseSystemLog())
                Core.getTaximeterData().addLog("Orders.atPlace(): state=AtPlace", false);

            Core.getTaximeterData().setOrderState(Enums.OrderState.AtPlace);
            Orders.setLastAtPlaceOrderTime(Orders.getCurrentOrder().id);

            if(oldState != Enums.OrderState.AtPlace){
                Core.showCurrentOrder();
            }
        }else{
            if(context != null){
                Logger.info("isExistOrder() atPlace order ");
                Orders.showOrderViewAct(context, Enums.OrderViewActEnum.CurrentOrder);
            }
        }
		
        Core.getTaximeterData().reset();
	}

	/**
	 * Chooses the list from the view type. Queue, prior and request types use the fixed park ids
	 * -4, -3 and -5, and any other type reads the current park. For CombinedOrder the index is
	 * looked up as an order id, and the taximeter's order data supplies the parts when no order is
	 * current. OrderHistory needs a loaded history list.
	 */
	@Nullable
	public static OrderListItem getOrderByTypeAndIndex(Enums.OrderViewActEnum type, int index) {
		switch (type) {
		case InQueueOrder:
			return getQueueOrderList().getByIndex(index);
		case MyPreOrder:
			return getMyPriorOrdersList().getByIndex(index);
		case RequestOrder:
			return getParkingOrderList(-5).getByIndex(index);
		case OrderHistory:
			return ordersHistoryList.getByIndex(index);
		case InsideOrder:
		case CurrentOrder:
			return getCurrentOrder();
		case CombinedOrder:
			return currentOrder != null ? getCurrentOrder().combinedOrders.getByID(index)
                    : Core.getTaximeterData().getOrderData().combinedOrders.getByID(index);
		default:
			return getParkingOrderList(currentParkId).getByIndex(index);
		}
	}

	/**
	 * Creates an empty list on first use, so callers get a list for any park id, including the
	 * negative ones.
	 */
	public static OrderList getParkingOrderList(int parkId) {
		if (orderListMap.get(parkId) == null) {
			orderListMap.put(parkId, new OrderList(parkId));
		}
		return orderListMap.get(parkId);
	}

	/**
	 * Unlike getParkingOrderList, this does not create a list; it returns null for a park that
	 * never received one.
	 */
	public static OrderListItem getOrderByParkIdAndIndex(int parkId, int index) {
		OrderList orderList = orderListMap.get(parkId);
		if (orderList != null) {
			return orderList.getByIndex(index);
		}
		return null;
	}

	public static OrderList getQueueOrderList() {
		return getParkingOrderList(-4);
	}

	public static OrderList getMyPriorOrdersList() {
		return getParkingOrderList(-3);
	}

	/**
	 * Replaces a real park's list with an empty one through setParkingOrderList, which also
	 * notifies that park's handler and makes it the current park. The -3 and -4 lists are kept.
	 */
	private static void clearParkingOrderList(int parkId) {
		if (parkId != -3
				&& parkId != -4) {
			setParkingOrderList(new OrderList(parkId));
		}
	}

	/**
	 * After sorting, the incoming items are stored. The park's handler then gets a message whose
	 * what is the park id, and an open order that has left the list is closed.
	 */
	public static void setParkingOrderList(@NotNull OrderList orderList) {
		int parkId = orderList.getParkId();

		Logger.info("setParkingOrderList " + parkId + " size "+orderList.size());
		orderList.sort();

		ArrayList<OrderListItem> newList = orderList.getList();
		// Must run before setList below, because checkQueueOrderList and isHasNewUnConfirmed
		// compare the stored queue with the incoming items. The sound plays only when a new
		// unconfirmed order appears.
		if (parkId == -4) {
			checkQueueOrderList(newList);

			if (Orders.getQueueOrderList().isHasNewUnConfirmed(newList)) {
				SoundWrapper.getInstance().playEvent(
						SoundEvents.IncomingOrder);
			}
		}

		getParkingOrderList(parkId).setList(newList);

		if (parkId != -3
				&& parkId != -4) {
			currentParkId = parkId;
		}

		// Runs after the new queue is stored, so the next unconfirmed order is chosen from the
		// fresh list.
		if (parkId == -4) {
			Core.checkAndShowNextNotConfirmOrderInQueue();
		}

		// Screens register one handler per park in startRequestOrder; with none registered, the
		// refresh shows nothing.
		Handler h = parkOrdersHandlerMap.get(parkId);

		if (h != null) {
			h.sendEmptyMessage(parkId);
		}

		checkNeedCloseOrderViewAct(orderList);
	}

    /**
     * Closes the open order screen when its order has disappeared from a refresh of the same park.
     * Orders the driver has just confirmed, reached at place, or taken with either button are
     * exempt, and nothing happens with no screen open (id 0). The toast appears only for park ids
     * -2 and above, so the -3, -4 and -5 lists close the screen silently.
     */
    private static void checkNeedCloseOrderViewAct(@NotNull OrderList orderList){
        int currentShowOrderId = 0;
        int parkId = 0;

        if(Orders.currentShowOrderView != null){
            currentShowOrderId = Orders.currentShowOrderView.getOrderId();
        }

        if(Orders.currentShowOrderView != null){
            parkId = Orders.currentShowOrderView.getParkId();
        }

        if( Orders.lastConfirmOrderId != currentShowOrderId &&
            Orders.lastAtPlaceOrderId != currentShowOrderId &&
            Orders.usedAcceptButtonOrderId != currentShowOrderId &&
            Orders.usedAtPlaceButtonOrderId != currentShowOrderId &&
            orderList.getParkId() == parkId && currentShowOrderId > 0){

            if(!orderList.isExist(currentShowOrderId)){
                Orders.closeOrderView();

                if(parkId >= -2){
                    Core.showToast(R.string.you_no_time);
                }
            }
        }
    }

    /**
     * Compares the stored queue with the incoming one. An empty queue that now gets orders shows
     * the created toast. Otherwise a change, judged together with the rejected items, shows the
     * changed toast and finishes an open queue-order screen whose order is confirmed and still in
     * the new list.
     */
    private static void checkQueueOrderList(@NotNull ArrayList<OrderListItem> orderList){
        OrderList currQueueOrderList = Orders.getQueueOrderList();

        if(currQueueOrderList.isEmpty() && !orderList.isEmpty()){
            Core.showToastLong(R.string.s_create_in_queue_order_list, -1);
        }else{
            if(currQueueOrderList.isChanged(orderList, Orders.rejectOrderListItems)){
                Core.showToastLong(R.string.s_change_in_queue_order_list, -1);

                if(Orders.currentShowOrderView != null &&
                        Orders.currentShowOrderView.getType() != null &&
                        Orders.currentShowOrderView.getType().equals(Enums.OrderViewActEnum.InQueueOrder)){

                    if(Orders.currentShowOrderView.getOrder() != null &&
                            Orders.currentShowOrderView.getOrder().isConfirmed() &&
                            orderList.contains(Orders.currentShowOrderView.getOrder())){

                        Orders.currentShowOrderView.finish();
                    }
                }
            }
        }
    }

	/**
	 * Looks only in the current park, so orders in the queue, the prior list or other parks are
	 * not found here.
	 */
	@Nullable
	public static OrderListItem getOrderById(int orderId) {
		return getParkingOrderList(currentParkId).getByID(orderId);
	}

	/**
	 * The collected items are passed to isChanged on each queue refresh; nothing in this class
	 * removes them.
	 */
	static void addRejectOrderListItem(@NotNull OrderListItem orderListItem) {
        Orders.rejectOrderListItems.add(orderListItem);
	}

	public static OrderListItem getCurrentOrder() {
		return currentOrder;
	}

	private static OrderListItem currentOrder;

	/**
	 * When one order replaces another, the previous clientAbsent and isCombinedOrders flags carry
	 * over to the new item, and the change text for the taximeter is built. marketCity is kept
	 * only when both items have the same id. The route is exported to the navigator when there was
	 * no current order or the route differs. Setting null resets both button order ids to -1 and
	 * closes the order unless the taximeter state isBorder.
	 */
	public static void setCurrentOrder(OrderListItem orderListItem) {
		boolean isReloadRoute = Orders.currentOrder == null;
		StringBuilder changeData = new StringBuilder();

		if (Orders.currentOrder != null && orderListItem != null) {
			orderListItem.clientAbsent = Orders.currentOrder.clientAbsent;
			orderListItem.isCombinedOrders = Orders.currentOrder.isCombinedOrders;
			changeData = Orders.currentOrder.getChangeText(
                    Core.getApplication(), orderListItem);
			isReloadRoute = !Orders.currentOrder.route.equals(
                    orderListItem.route);
			if (Orders.currentOrder.marketCity != null
					&& Orders.currentOrder.id == orderListItem.id) {
				orderListItem.marketCity = Orders.currentOrder.marketCity;
			}
		}

		if (isReloadRoute && orderListItem != null && orderListItem.route != null) {
			NavigatorManager.exportRoute(new RoutePoints(orderListItem.route), orderListItem.id);
		}

		Orders.currentOrder = orderListItem;
		
		if(Orders.currentOrder == null){
			usedAcceptButtonOrderId = -1;
			usedAtPlaceButtonOrderId = -1;
			if(!Core.getTaximeterData().getOrderState().isBorder()){
				Core.closeOrder();
			}
		}else{
			Core.setOrderChangedDataInTaximeter(Orders.currentOrder, changeData);
		}
	}

	/**
	 * The listener may be null, as in startTimerByOrderState. At zero or below, with an order
	 * still current, the timer closes the order screen and stops itself. It then clears the
	 * current order, which closes it in Core unless the state isBorder, and sets state None.
	 */
	public static void setConfirmTimerSettings(final IOnTick tickListener) {
		if (timer != null) {
			timer.stop();
		}
		
		timer = new EverySecTimer() {
			@Override
			public void onTick() {
				int t = calcConfirmTimer();

				if (tickListener != null
						&& Orders.getCurrentOrder() != null) {
					tickListener.onTick(Orders.getCurrentOrder().id, t);
				}

				if (t <= 0) {
					if(Orders.getCurrentOrder() != null){
						Orders.closeOrderView();
						stop();
						Orders.setCurrentOrder(null);
						Core.getTaximeterData().setOrderState(Enums.OrderState.None);
					}
				}
			}

		};
		timer.startNow();
	}

	/**
	 * Only reports the accept countdown from calcAcceptTimer; it does nothing when the count goes
	 * negative.
	 */
	public static void setAcceptTimerSettings(final IOnTick tickListener) {
		if (timer != null) {
			timer.stop();
		}
		timer = new EverySecTimer() {
			@Override
			public void onTick() {
				if (tickListener != null
						&& Orders.getCurrentOrder() != null) {
					tickListener.onTick(Orders.getCurrentOrder().id ,calcAcceptTimer(currentOrder));
				}
			}
		};
		timer.startNow();
	}

	/**
	 * Each tick reports the at-place countdown and may start waiting while the taximeter is not
	 * already waiting. With the start-waiting setting on, a prior order starts once the count is
	 * below zero, and a non-prior order starts as soon as needStartWaiting is set. With the
	 * setting off, any order starts below zero. Example: t = -1 on a non-prior order with the
	 * setting off calls startWaiting.
	 */
	public static void setAtPlaceTimerSettings(final IOnTick tickListener) {
		if (timer != null) {
			timer.stop();
		}
		timer = new EverySecTimer() {
			@Override
			public void onTick() {
				int t = calcAtPlaceTimer(currentOrder);
				if (tickListener != null
						&& Orders.getCurrentOrder() != null) {
					tickListener.onTick(Orders.getCurrentOrder().id, t);
				}

				if (!Core.getTaximeterData().getState().isWaiting() && currentOrder != null) {
					if (ServerSettings.isUseStartWaitingOrderState()) {
                        if(currentOrder.isPrior){
                            if (t < 0) {
                                startWaiting(currentOrder);
                            }
                        }else if(currentOrder.needStartWaiting){
                            startWaiting(currentOrder);
                        }
					} else {
						if (t < 0) {
							startWaiting(currentOrder);
						}
					}
				}
			}
		};
		timer.startNow();
	}

	public static int getTimeoutNewOrder() {
		return timeoutNewOrder;
	}

	/**
	 * Keeps 3 seconds in reserve from any non-zero timeout and stamps the receipt time that
	 * calcConfirmTimer counts from. Example: timeout 30 stores 27, and ten seconds later
	 * calcConfirmTimer returns 17. Zero stays zero, which startTimerByOrderState reads as no
	 * confirm countdown.
	 */
	public static void setTimeoutNewOrder(int timeout) {
		timeoutNewOrder = timeout;
		if (timeoutNewOrder != 0) {
			timeoutNewOrder -= 3;
		}
		newOrderTime = System.currentTimeMillis();
	}

	/**
	 * Ignores a timeout meant for an order other than the current one.
	 */
	public static void setTimeoutNewOrder(int orderId, int timeout) {
        if(Orders.getCurrentOrder() == null || orderId == Orders.getCurrentOrder().id){
            setTimeoutNewOrder(timeout);
        }
    }

	private static long getNewOrderTime() {
		return newOrderTime;
	}

	/**
	 * The last confirmed order and the moment its confirm countdown ends, compared with server
	 * time. Id 0 means the time applies to whichever order asks.
	 */
	private static int lastConfirmOrderId;
	private static long lastConfirmOrderTime;

    /**
     * Accept and at-place times use the device clock, unlike the confirm time. Each setter writes
     * these times and usedAcceptButtonOrderId to orderTimes.xml, so they survive a restart.
     */
    private static int lastAcceptOrderId;
    private static long lastAcceptOrderTime;

    private static long lastAcceptServerOrderTime;
    private static int lastAtPlaceOrderId;
	private static long lastAtPlaceOrderTime;

	private static int usedAcceptButtonOrderId;
	
	/**
	 * Starts empty, so the size and last-value getters work before the server sends templates.
	 */
	private static int[] minutesTemplates = new int[0];

	/**
	 * Receives the server's history reply. A pending callback from one of the send* requests is
	 * fired here and then dropped.
	 */
	public static void setOrdersHistoryList(
			OrdersHistoryList ordersHistoryList) {
		Orders.ordersHistoryList = ordersHistoryList;
		if(Orders.ordersHistoryHandler != null){
			Orders.ordersHistoryHandler.sendEmptyMessage(0);
			Orders.ordersHistoryHandler = null;
		}
	}

	public static OrdersHistoryList getOrdersHistoryList() {
		return ordersHistoryList;
	}

	/**
	 * Needs a loaded history list to compute the next day. The handler is stored after sending and
	 * runs when setOrdersHistoryList receives the reply.
	 */
	public static void sendOrdersHistoryReqNextDay(Handler handler) {
		Network.getInstance().sendOrdersHistoryReq(ordersHistoryList.getNextDayTime());
		ordersHistoryHandler = handler;
	}

	/**
	 * Requests with time 0 and, when the reply arrives, opens the history list screen with the
	 * given context.
	 */
	public static void sendOrdersHistoryReqToday(final Context context) {
		Network.getInstance().sendOrdersHistoryReq(0);
		ordersHistoryHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				OrderHistListAct.show(context);
			}
		};
	}

	public static void sendOrdersHistoryReqDate(int time, Handler handler) {
		Network.getInstance().sendOrdersHistoryReq(time);
		ordersHistoryHandler = handler;
	}

	public static void sendOrdersHistoryReqPrevDay(Handler handler) {
		Network.getInstance().sendOrdersHistoryReq(ordersHistoryList.getPrevDayTime());
		ordersHistoryHandler = handler;
	}

    /**
     * Every change is written to disk at once through saveOrderTimes.
     */
    private static void setLastConfirmOrder(int orderId, long preTimeMsec){
        Orders.lastConfirmOrderId = orderId;
        Orders.lastConfirmOrderTime = preTimeMsec;
        saveOrderTimes();
    }

	/**
	 * Id 0 makes the time apply to any order in getLastConfirmOrderSeconds and
	 * isNotLastConfirmOrderTime.
	 */
	public static void setLastConfirmOrder(long preTimeMsec) {
		setLastConfirmOrder(0, preTimeMsec);
	}

	public static void setLastConfirmOrder(OrderListItem orderListItem) {
		setLastConfirmOrder(orderListItem.id, orderListItem.preTimeMsec);
	}

	/**
	 * True only when a different, specific order holds the stored confirm time; false when no id
	 * is stored.
	 */
	public static boolean isNotLastConfirmOrderTime(int orderId) {
		return orderId != lastConfirmOrderId && lastConfirmOrderId!= 0;
	}

	/**
	 * Seconds left until the stored confirm time, using server time. For a different order while
	 * an id is stored, 0 replaces the time, which gives a large negative result. Example: a stored
	 * time 120000 ms after the server's now, with a matching id, returns 120.
	 */
	public static long getLastConfirmOrderSeconds(int orderId) {
		return ((((orderId == lastConfirmOrderId) || lastConfirmOrderId == 0) ? lastConfirmOrderTime
				: 0)
				- Core.getServerCurrentTimeMillis()) / 1000;
	}

	/**
	 * Persisted so the accept-button use survives a restart.
	 */
	private static void setUsedAcceptButton(int orderId) {
		usedAcceptButtonOrderId = orderId;
		saveOrderTimes();
	}

    /**
     * Returns the device time at which the given order was accepted, or 0 for any other order. A
     * matching id with no time yet gets the current time, and that value is not saved.
     */
    public static long getLastAcceptOrderTime(int orderId) {
        if (orderId == lastAcceptOrderId) {
            if(lastAcceptOrderTime == 0){
                lastAcceptOrderTime = System.currentTimeMillis();
            }
            return lastAcceptOrderTime;
        }

        return 0;
    }

	/**
	 * Device-clock time of the accept, read by getEnableRefuseAfterConfirm.
	 */
	private static void setAcceptServerOrderTime(){
		lastAcceptServerOrderTime = System.currentTimeMillis();
	}

    /**
     * Requires a current order, whose id becomes the last accepted one.
     */
    private static void setLastAcceptOrderTime() {
        lastAcceptOrderId = currentOrder.id;
        lastAcceptOrderTime = System.currentTimeMillis();
        saveOrderTimes();
    }

	public static void setLastAtPlaceOrderTime(int orderId) {
		lastAtPlaceOrderId = orderId;
		lastAtPlaceOrderTime = System.currentTimeMillis();
		saveOrderTimes();
	}

	public static void setMinutesTemplates(int[] minutesTemplatesNew) {
		minutesTemplates = minutesTemplatesNew;
	}

	public static int getMinutesTemplatesSize() {
		return minutesTemplates.length;
	}

	/**
	 * The index must be within the templates array, or Java throws ArrayIndexOutOfBoundsException.
	 */
	public static String getMinutesTemplates(int index) {
		return "" + minutesTemplates[index];
	}

	/**
	 * Returns 0 when no templates are set.
	 */
	static int getLastMinutesTemplates(){
		return (minutesTemplates.length > 0) ? minutesTemplates[minutesTemplates.length-1] : 0;
	}

    public static void setEnableRefuseAfterConfirm(boolean enableRefuseAfterConfirm){
        Orders.enableRefuseAfterConfirm = enableRefuseAfterConfirm;
    }

    /**
     * Refusal is allowed when the driver switch is on and the server limit is either 0 (no limit)
     * or larger than the seconds since accept. Example: with a limit of 60, refusal is allowed at
     * 45 s and refused at 60 s; a negative limit always refuses. A null order counts as 0 s
     * elapsed, so any positive limit allows it.
     */
    public static boolean getEnableRefuseAfterConfirm(OrderListItem order){
        int timeSinceAcceptOrderSec = 0;

        if(order != null){
            timeSinceAcceptOrderSec = (int)((System.currentTimeMillis() - Orders.lastAcceptServerOrderTime)/1000);
        }

        return ( Orders.enableRefuseAfterConfirm &&
                (ServerSettings.getAllowOrderRefuseAfterConfirmSec() == 0 ||
                (ServerSettings.getAllowOrderRefuseAfterConfirmSec() > 0 && ServerSettings.getAllowOrderRefuseAfterConfirmSec() > timeSinceAcceptOrderSec)));
    }

	/**
	 * False only when the order is the one in Core.sDriverCancelOrderId and it is either the
	 * current order or there is no current order.
	 */
	public static boolean isCanRefuse(int orderId){
		return Core.sDriverCancelOrderId != orderId ||
				(Orders.getCurrentOrder() != null && orderId != Orders.getCurrentOrder().id);
	}

	public static void setCurrentShowOrderView(IOrderView iOrderView){
		currentShowOrderView = iOrderView;
	}

	public static void setLastOrder(Order order){
        Orders.lastOrder = order;
	}

	public static void closeOrderView() { //закрыть OrderViewAct
		if (Orders.currentShowOrderView != null) {
			Orders.currentShowOrderView.finish();
		}
	}

    /**
     * Builds the two-column order card: warnings first, then label and value pairs in a fixed
     * order. OEC orders show every field they have. Other orders ask ServerSettings whether each
     * field is visible, given the order state and whether the full order was opened. Several
     * fields also depend on the server's extra protocol version, and the flight number has no
     * visibility check.
     */
    public static Spannable getText(OrderListItem item, Context c, Enums.OrderState orderState,
			boolean isClickFullOrder, boolean isOrderList) {
        TwoTypesText text = new TwoTypesText(c);
		if (orderState.equals(Enums.OrderState.Confirmed)) {
			text.addWarning(c.getString(R.string.order_wait_accepted));
		}

		if (item.isPersonalOrder) {
			text.addWarning(c.getString(R.string.order_personal_from_customer));
		}

		if (!item.crewCanGetOrder && orderState.isNone() && !isOrderList) {
			text.addWarning(c.getString(R.string.order_crew_cant_get_order));
		}

		String smsStatus = getClientSmsStatus(c, item, orderState, isClickFullOrder);

		if(smsStatus != null){
			text.addFirst(c.getString(R.string.order_str_client_sms_status) + ":\n");
			text.addSecond(smsStatus + "\n\n");
		}

		String clientCallBackState = getCallBackToClientState(c, item, orderState, isClickFullOrder);

		if(clientCallBackState != null){
			text.addFirst(c.getString(R.string.order_str_call_back_to_client_state) + ":\n");
			text.addSecond(clientCallBackState + "\n\n");
		}

		text.addFirst(c.getString(R.string.order_str_feed) + ":\n");
        text.addSecond(item.getSourceAddress(orderState));

		//distance crew to source
        if (ServerSettings.isSortedByDistance() && Utils.RoundSumm(item.distFromCrew, 2) > 0 && orderState.isBeforeAccepted()) {
            // Added only for distance-sorted lists, before the order is accepted, and when the
            // distance rounds to a non-zero value at two decimals.
            text.addFirstWithOneCarryInStart(item.getDistFromCrewText());
        }

        if (!item.sourcePointDescription.equals("")) {
            text.addSecond("\n"+item.sourcePointDescription);
        }
		// клиент
		if (item.isOECOrder()
				|| ServerSettings.isVisibleCustomer(orderState,	isClickFullOrder))
			if (!Utils.isEmpty(item.customer)) {
                text.addFirstWithCarryColon(R.string.order_str_customer);
                text.addSecond(item.customer);
            }

		// адрес назначения
		if (!Utils.isEmpty(item.destAddress)
				&& (item.isOECOrder() || ServerSettings.isVisibleDestAdr(orderState, isClickFullOrder))) {
			text.addFirstWithCarryColon(R.string.order_str_destination);
            text.addSecond(item.destAddress);
            if (!item.destPointDescription.equals("")) {
                text.addSecond("\n"+item.destPointDescription);
            }
        }

        // время подачи
        if (item.isShowSourceTime) {
            text.addFirstWithCarryColon(R.string.order_str_source_time);
            text.addSecond(item.getSourceTimeStr());
        }
        
		// клиент ЮП / ФП
		if (!Utils.isEmpty(item.counterName)
				&& (item.isOECOrder() || isClientNameVisible(orderState, item.clientGroupId, isClickFullOrder))) {
			text.addFirstWithCarryColon(item.isJurPerson() ? R.string.order_str_jur_person : R.string.order_str_fiz_person);
            text.addSecond(item.counterName);
        }

		// метод расчета
		boolean isCarsInParking = Core.isCarsInParkingByParkId(currentParkId);
		if ((item.isOECOrder() || ServerSettings.isVisiblePaymentType(orderState, isCarsInParking)) && !item.isCashless()) {
			text.addFirstWithCarryColon(R.string.btn_calc);
            text.addSecond(R.string.order_str_not_cashless);
        }

		// тариф
		boolean isItMarketOrderWithFixedSum =  item.creatorTaxiMarketId > 0
				&& (item.marketFixedSum > 0 || item.marketTariffId > 0);
		if ( (item.isOECOrder() || ServerSettings.isVisibleTariff(orderState, isClickFullOrder))
                && !isItMarketOrderWithFixedSum && !Utils.isEmpty(item.getTariffName())) {
			text.addFirstWithCarryColon(R.string.order_str_tariff);
            text.addSecond(item.getTariffName());
        }

		// параметры заказа
		if (!Utils.isEmpty(item.orderParamName) && (item.attributes == null || item.attributes.length == 0)) {
            // Reached only when the item has no attributes; the label changes above protocol
            // version 94.
            if(ServerSettings.getExtraProtoVersion() > 94){
                text.addFirstWithCarryColon(R.string.order_str_parameters);
            }else{
                text.addFirstWithCarryColon(R.string.order_str_services);
            }

            text.addSecond(item.orderParamName);
        }

        if (!Utils.isEmpty(item.udsName)
				&& (item.isOECOrder() || ServerSettings.isVisibleUdsName(orderState, isClickFullOrder))
                && ServerSettings.getExtraProtoVersion() > 84) {
            text.addFirstWithCarryColon(R.string.order_str_uds);
            text.addSecond(item.udsName);
        }

        // коментарий
        if ((item.isOECOrder() || ServerSettings.isVisibleComment(orderState, isClickFullOrder)) && !Utils.isEmpty(item.comments)) {
            text.addFirstWithCarryColon(R.string.order_str_comment);
            text.addSecond(item.comments);
        }

		// остановки
		if (ServerSettings.getExtraProtoVersion() > 84 && item.stops != null && item.stops.length > 0
				&& (item.isOECOrder() || ServerSettings.isVisibleDestAdr(orderState, isClickFullOrder))) {
			text.addFirstWithCarryColon(R.string.order_str_stops);
            text.addSecond(item.getStopString());
        }

		// пассажир
        if (!Utils.isEmpty(item.passenger) && ServerSettings.getExtraProtoVersion() > 84) {
            text.addFirstWithCarryColon(R.string.order_str_passenger);
            text.addSecond(item.passenger);
        }

        // сумма
        if (item.getAmount() > 0 && (item.isOECOrder() || ServerSettings.isVisibleAmount(orderState, isClickFullOrder))) {
            text.addFirstWithCarryColon(R.string.s_stat_text_summ);
            text.addSecond(Utils.amnt2Str(item.getAmount()));
        }

		// тип заказа
		if ((item.isOECOrder() || ServerSettings.isVisibleOrderType(orderState, isClickFullOrder))
				 && item.isHourly) {
            text.addFirstWithCarryColon(R.string.order_str_type);
            text.addSecond(c.getString(R.string.order_str_hourly));
        }

		// телефон клиента
		if (!Utils.isEmpty(item.clientPhone)
                && (item.isOECOrder() || ServerSettings.isVisiblePhone(orderState, isClickFullOrder, item.clientAbsent))) {
            text.addFirstWithCarryColon(R.string.order_str_phone);
            text.addSecond(item.clientPhone);
        }

		// создатель заказа
		if (item.creatorTaxiMarketId > 0
                && !Utils.isEmpty(item.creatorTaxiName)
                && ServerSettings.isVisibleCreatorTaxiName(orderState, isClickFullOrder, item.clientAbsent)) {
            // The creator name needs the visibility setting and also the creator market's
            // showCreatorTaxiName flag; an unknown market id hides it.
            Market market = MarketsStorage.getMarketById(item.creatorTaxiMarketId);
            if (market != null && market.showCreatorTaxiName) {
                text.addFirstWithCarryColon(R.string.order_str_service_creator);
                text.addSecond(item.creatorTaxiName);
            }
		}

		if (!Utils.isEmpty(item.flightNumber)) {
			text.addFirstWithCarryColon(R.string.flightNumber);
			text.addSecond(item.flightNumber);
        }

		return text.getSpannable();
	}

	/**
	 * A null item gives a not-found message; otherwise the item's own tariff text is returned.
	 */
	public static Spannable getOECTariffText(OrderListItem item, Context context){
        TwoTypesText text = new TwoTypesText(context);

		if(item == null){
			text.addSecond(context.getString(R.string.order_str_info_not_found));
		}else{
            return item.getOECTariffText(context);
        }

        return text.getSpannable();
	}

	@Nullable
	public static String getCallBackToClientState(Context c, Order order, Enums.OrderState orderState, boolean isClickFullOrder){
		// Returns null for a state of 0 or below, or when the field is hidden. Code 5 and any
		// unknown positive code map to the error text.
		if(order.callBackToClientState > 0 &&
				(order.isOECOrder() || ServerSettings.isVisibleClientCallBackState(orderState, isClickFullOrder, order.clientAbsent))){
			switch (order.callBackToClientState) {
				case 1: return c.getString(R.string.order_str_call_back_state_outgoing);
				case 2: return c.getString(R.string.order_str_call_back_state_success);
				case 3: return c.getString(R.string.order_str_call_back_state_busy);
				case 4: return c.getString(R.string.order_str_call_back_state_no_answer);
				case 5:
				default: return c.getString(R.string.order_str_call_back_state_error);
			}
		}
		return null;
	}

	@Nullable
	public static String getClientSmsStatus(Context c, Order order, Enums.OrderState orderState, boolean isClickFullOrder){
		// Returns null for a status below 0, or when the field is hidden. Statuses 0 and 1 share
		// the order_str_sms_status_work text, and 4 or any other value maps to the error text.
		if(order.clientSmsStatus > -1 &&
				(order.isOECOrder() || ServerSettings.isVisibleClientSmsStatus(orderState, isClickFullOrder, order.clientAbsent))){
			switch (order.clientSmsStatus) {
				case 0:
				case 1: return c.getString(R.string.order_str_sms_status_work);
				case 2: return c.getString(R.string.order_str_sms_status_send);
				case 3: return c.getString(R.string.order_str_sms_status_success);
				case 4:
				default: return c.getString(R.string.order_str_sms_status_error);
			}
		}
		return null;
	}

    /**
     * An access rule for the client's group overrides the global client-name setting.
     */
    public static boolean isClientNameVisible(Enums.OrderState orderState, int clientGroupId, boolean isClickFullOrder) {
        ClientGroupsAccess clientGroupsAccess = ServerSettings.getClientNameAccessForGroupId(clientGroupId);

        if (clientGroupsAccess != null) {
            return clientGroupsAccess.access.isHaveAccess(orderState, isClickFullOrder, false);
        } else {
            return ServerSettings.isVisibleClientName(orderState, isClickFullOrder, false);
        }
    }

    /**
     * Rewrites the whole file on every call with all stored ids and times, so each setter saves
     * the full state. Only numbers go into the attributes, so no XML escaping is needed. Failures
     * are logged, and the in-memory values stay as they are.
     */
    private static void saveOrderTimes(){
        try{
            OutputStreamWriter out = new OutputStreamWriter(Core.getApplication()
                    .openFileOutput("orderTimes.xml", Context.MODE_PRIVATE));
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><orderTimes><confirmSeconds id=\""+lastConfirmOrderId+
                    "\"  v=\""+lastConfirmOrderTime+"\" /><acceptTime id=\""+lastAcceptOrderId+
                    "\"  v=\""+lastAcceptOrderTime+"\" v2=\""+ lastAcceptServerOrderTime +
					"\" /><atPlaceTime id=\""+lastAtPlaceOrderId+
                    "\"  v=\""+lastAtPlaceOrderTime+"\" /><acceptButton id=\""+usedAcceptButtonOrderId+"\" /></orderTimes>");
            out.close();
        }catch(Exception e){	
        	Logger.error(e);
        }
	}
    
    /**
     * Restores the fields that saveOrderTimes writes; a missing file leaves every field unchanged.
     * Each element is read on its own from its first occurrence. A bad number skips only the rest
     * of that element, and fields already assigned from it keep their new values. The restored
     * times feed getLastConfirmOrderSeconds and getLastAcceptOrderTime.
     */
    static void loadOrderTimes(){
		InputStream inputStream = null;
		try{
			try{ 
				inputStream = Core.getApplication().openFileInput("orderTimes.xml"); 
			}catch(FileNotFoundException e){}
			
			if(inputStream!= null){
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(inputStream, null);
				NodeList nodeInList = doc.getElementsByTagName( "confirmSeconds" );
				
				if(nodeInList.getLength() > 0){
					Element element = (Element) nodeInList.item(0);
					try{
						lastConfirmOrderId = Integer.parseInt(element.getAttribute("id"));
						lastConfirmOrderTime = Long.parseLong(element.getAttribute("v"));	
					}catch(NumberFormatException e){
						Logger.error(e);
					}	
				}
				
				nodeInList = doc.getElementsByTagName( "acceptTime" );
				if(nodeInList.getLength() > 0){
					Element element = (Element) nodeInList.item(0);
					try{
						lastAcceptOrderId = Integer.parseInt(element.getAttribute("id"));
						lastAcceptOrderTime = Long.parseLong(element.getAttribute("v"));
						lastAcceptServerOrderTime = Long.parseLong(element.getAttribute("v2"));
					}catch(NumberFormatException e){
						Logger.error(e);
					}	
				}
				
				nodeInList = doc.getElementsByTagName( "atPlaceTime" );
				if(nodeInList.getLength() > 0){
					Element element = (Element) nodeInList.item(0);
					try{
						lastAtPlaceOrderId = Integer.parseInt(element.getAttribute("id"));
						lastAtPlaceOrderTime = Long.parseLong(element.getAttribute("v"));	
					}catch(NumberFormatException e){
						Logger.error(e);
					}	
				}
				
				nodeInList = doc.getElementsByTagName( "acceptButton" );
				if(nodeInList.getLength() > 0){
					Element element = (Element) nodeInList.item(0);
					try{
						usedAcceptButtonOrderId = Integer.parseInt(element.getAttribute("id"));
					}catch(NumberFormatException e){
						Logger.error(e);
					}	
				}
			}
		} catch( Exception e ) {
			Logger.error(e);
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * Seconds left of the new-order timeout since setTimeoutNewOrder; negative once the timeout
	 * has passed.
	 */
	public static int calcConfirmTimer(){
		return (int) (timeoutNewOrder - (System.currentTimeMillis() - getNewOrderTime()) / 1000);
	}

	public static void stopTimer(){
		if (timer != null) {
			timer.stop();
		}
	}

	/**
	 * Non-prior orders count down to the stored confirm time, and prior orders to their
	 * preTimeMsec. Example: a prior order due 300000 ms after the server's now gives 300. A null
	 * item gives 0.
	 */
	public static int calcAcceptTimer(OrderListItem orderListItem){
        if(orderListItem == null){
            return 0;
        }

		int t = 0;
		
		if(!orderListItem.isPrior){
			t = (int) (getLastConfirmOrderSeconds(orderListItem.id));
		}else{
			t = (int) ((orderListItem.preTimeMsec - Core.getServerCurrentTimeMillis()) / 1000);
		}
		
		return t;
	}

	/**
	 * With free waiting time, counts down to the taximeter's free-waiting end on the device clock;
	 * otherwise it equals the accept countdown.
	 */
	private static int calcAtPlaceTimer(OrderListItem orderListItem){
		if (Core.getTaximeterData().isUseFreeWaitingTime()) {
			return (int) ((Core.getTaximeterData().getFreeWaitingTime() - System
					.currentTimeMillis()) / 1000);
		} else {
			return calcAcceptTimer(orderListItem);
		}
	}
	
	/**
	 * Seconds left before a queue order is rejected, counted from gprsStateTime with a 2-second
	 * margin. Example: a 60 s limit with 10 s elapsed gives 60 - 10 - 2 = 48.
	 */
	public static int calcOrderInQueueTimer(OrderListItem orderListItem){
		if (orderListItem == null) {
			return 0;
		} else {
			long delta = Core.getServerCurrentTimeMillis() - orderListItem.gprsStateTime; 
			
			return (int) (ServerSettings.getRejectOrderInQueueTimeSec() - delta / 1000 - 2);
		}
	}
	
    /**
     * A non-prior order records the accept time now, which needs a current order. A prior order
     * moves preTimeMsec to now, so its countdowns start from zero. Waiting starts even for a null
     * item.
     */
    private static void startWaiting(OrderListItem orderListItem){
		if (orderListItem != null) {
			if (!orderListItem.isPrior) {
				setLastAcceptOrderTime();
			} else {
				orderListItem.preTimeMsec = Core
						.getServerCurrentTimeMillis();
			}
		}

		Core.getTaximeterData().startWaiting();
	}

	/**
	 * Restarts the countdown that matches a state, for example after saved times are loaded.
	 * Accepted needs the current order to be prior or the last accepted one;
	 * getLastAcceptOrderTime is non-zero exactly in the latter case. AtPlace also accepts an order
	 * with a set preTimeMsec.
	 */
	public static void startTimerByOrderState(Enums.OrderState orderState){
		switch (orderState) {
		case NewOrder:
			if (Orders.getTimeoutNewOrder() != 0) {
				Orders.setConfirmTimerSettings(null);
			}
			break;

		case Accepted:
			if (currentOrder != null && (Orders.getLastAcceptOrderTime(currentOrder.id) != 0
					|| currentOrder.isPrior)) {
				Orders.setAcceptTimerSettings(null);
			}
			break;
		case AtPlace:
			if (currentOrder != null && (Orders.getLastAcceptOrderTime(currentOrder.id) != 0
					|| currentOrder.preTimeMsec != 0)) {
				Orders.setAtPlaceTimerSettings(null);
			}
			break;
		default:
			break;
		}
	}

    @SuppressWarnings("unused")
	public static boolean isAtPlaceFastButton(OrderListItem orderListItem){
        return !ServerSettings.isUseAcceptButton() && Orders.getFastGetOrderButtonMinute(orderListItem) == 0;
    }

    /**
     * The accept-button use is recorded after the request is sent, and only when the accept button
     * setting is on.
     */
    public static void onClickFastGetOrderButton(Activity activity, OrderListItem orderListItem){
        Orders.getOrder(activity, Orders.getFastGetOrderButtonMinute(orderListItem), orderListItem);

        if(ServerSettings.isUseAcceptButton()){
            Orders.setUsedAcceptButton(orderListItem.id);
        }
    }

    public static void onClickFastConfirmOrderButton(Activity activity, OrderListItem orderListItem){
        Orders.confirmOrder(activity, Orders.getFastGetOrderButtonMinute(orderListItem), orderListItem);

        if(ServerSettings.isUseAcceptButton()){
            Orders.setUsedAcceptButton(orderListItem.id);
        }
    }

	/**
	 * The reply handler is registered before sending, so the reply reaches responseGetedOrder.
	 * With delayed accept options the item is marked as requested. A zero minute marks the order
	 * as taken with the at-place button, which isNeedAtPlace reads later.
	 */
	public static void getOrder(Context context, byte minute, OrderListItem orderListItem) {
		stopTimer();
		setOrderGetedHandler(context, orderListItem);
		showWaitDialog(context, orderListItem.isOECOrder());

        if(ServerSettings.isUseDelayedOrderAcceptOptions()){
            orderListItem.driverSentOrderAcceptRequest = true;
        }

		Network.getInstance().sendGetOrder(orderListItem, minute);
        if(minute == 0){
            usedAtPlaceButtonOrderId = orderListItem.id;
        }
	}

    /**
     * Unlike getOrder, shows no wait dialog and moves straight to Confirmed and the current-order
     * screen without waiting for the reply.
     */
    public static void confirmOrder(Context context, byte minute, OrderListItem orderListItem) {
        stopTimer();
        setOrderGetedHandler(context, orderListItem);
        Network.getInstance().sendConfirmIncomingOrder(orderListItem, minute);
        if(minute == 0){
            usedAtPlaceButtonOrderId = orderListItem.id;
        }
		Core.getTaximeterData().setOrderState(Enums.OrderState.Confirmed);
        showOrderViewAct(context, Enums.OrderViewActEnum.CurrentOrder);
	}

    public static void setStateForPartCombinedOrder(int orderID, StatePartCombinedEnum state){
        Network.getInstance().sendSetStateForPartCombinedOrder(orderID, state.getNumber());
    }

	/**
	 * A reply message whose what is 0 means the server accepted; any other value is a refusal.
	 */
	private static void setOrderGetedHandler(final Context context,
			final OrderListItem orderListItem) {
		Network.getInstance().setOrderGetedHandler(new Handler() {
			public void handleMessage(Message msg) {
				responseGetedOrder(context, msg.what == 0, orderListItem);
			}
		});
	}

	/**
	 * A refusal, or any reply while delayed accept options are on, only closes the order screen.
	 * An acceptance makes the item current, sets Confirmed, closes the list and opens the current
	 * order.
	 */
	private static void responseGetedOrder(Context context, boolean isAccept, OrderListItem orderListItem) {
		closeWaitDialog();
        if(!isAccept || ServerSettings.isUseDelayedOrderAcceptOptions()){
            closeOrderView();
        }else if (orderListItem != null) {
            setCurrentOrder(orderListItem);
			Core.getTaximeterData().setOrderState(Enums.OrderState.Confirmed);
            Core.closeOrdersListAct();
			showOrderViewAct(context, Enums.OrderViewActEnum.CurrentOrder);
		}
	}
	
	/**
	 * Marks the item Confirmed with a server timestamp before sending, which restarts
	 * calcOrderInQueueTimer from now. isGet chooses the get request over the confirm request.
	 */
	public static void getOrderInQueue(boolean isGet, OrderListItem orderListItem) {
		orderListItem.gprsState = Enums.GPRSOrderStateEnum.Confirmed;
		orderListItem.gprsStateTime = Core.getServerCurrentTimeMillis();
		if (isGet) {
			Network.getInstance().sendGetOrderInQueue(orderListItem.id);
		} else {
            Network.getInstance().sendConfirmOrderInQueue(orderListItem.id);
        }
	}

    /**
     * OEC orders use their own dialog type, which is why closeWaitDialog closes both types.
     */
    static void showWaitDialog(Context context, boolean isOEC) {
        LoadingDialog.getInstance(isOEC ? LoadingDialog.DialogType.WaitConfirmOECOrder : LoadingDialog.DialogType.OrderView)
                .show(context);
    }

	public static void closeWaitDialog() {
        LoadingDialog.getInstance(LoadingDialog.DialogType.OrderView)
                .close();
        LoadingDialog.getInstance(LoadingDialog.DialogType.WaitConfirmOECOrder)
                .close();
    }
	
	/**
	 * Example: ts 15 gives "(15) " before the refusal label; 0 or less gives the label alone.
	 */
	public static String timeSecToStrForRefuse(Context context, int ts){
		String timer = "";
		
		if(ts > 0){
			timer = "(" + ts + ") ";
		}
		
		timer += context.getString(R.string.btn_refusal);
		
		return timer;
	}

	/**
	 * Ignores indexes outside the loaded history, and needs a loaded history list.
	 */
	public static void showHistoryOrder(Context context, int idx) {
		if (idx >= 0 && idx < getOrdersHistoryList().size()) {
			Orders.showOrderViewAct(context, idx, Enums.OrderViewActEnum.OrderHistory, 0);
		}
	}
	
	public static boolean canEnableNextHistOrder(int hOrderIdx){
		return hOrderIdx < (getOrdersHistoryList().size() - 1);
	}

	public static boolean canEnablePrevHistOrder(int hOrderIdx){
		return hOrderIdx > 0;
	}

    /**
     * Shows the hand-sum screen or the taximeter in the registered fragment, falling back to
     * MainActivity.order when none is registered.
     */
    public static void showTaximeter(){
        if(Orders.orderHomeFragment != null){
            if(Core.getTaximeterData().getOrderData().handSum){
                Orders.orderHomeFragment.handSumOrder();
            }else{
                Orders.orderHomeFragment.taximeter();
            }
        }else{
            MainActivity.order();
        }
    }

	public static boolean isShowingOrder() {
		return orderHomeFragment != null && orderHomeFragment.isTaximeterVisible();
	}

    public static void showBill(){
        if(Orders.orderHomeFragment != null){
            Orders.orderHomeFragment.bill();
        }else{
            MainActivity.order();
        }
    }

    /**
     * Shows the combined parts list only when the order has parts and its gprsState is not None;
     * otherwise it shows the inside or current order screen.
     */
    public static void showCurrentOrderInfo(){
        if(getCurrentOrder() == null) return;

        if(getCurrentOrder().combinedOrders.isEmpty() || getCurrentOrder().gprsState.isNone()){
            showOrderViewAct(getCurrentOrder().gprsState.isInside() ?
                    Enums.OrderViewActEnum.InsideOrder : Enums.OrderViewActEnum.CurrentOrder);
        }else{
            showCurrentCombinedOrders();
        }
    }

	public static void showPartOrderViewAct(int orderId, OrderListItem combinedOrder,
											CommonFragment.BackKeyListener backKeyListener){
		if(Orders.orderHomeFragment != null){
			orderHomeFragment.order(orderId, Enums.OrderViewActEnum.CombinedOrder, combinedOrder);
		}else{
			MainActivity.order(orderId, Enums.OrderViewActEnum.CombinedOrder, combinedOrder, backKeyListener);
		}
	}

    /**
     * These overloads fill in MainActivity as the context, index -1, park 0 and no back listener.
     */
    public static void showOrderViewAct(Enums.OrderViewActEnum type) {
		showOrderViewAct(Core.getMainActivity(), type);
    }

	public static void showOrderViewAct(Context context, Enums.OrderViewActEnum type) {
		Logger.info("isExistOrder() showOrderViewAct order " + type);
		showOrderViewAct(context, -1, type, 0);
	}
	
    public static void showOrderViewAct(int index, Enums.OrderViewActEnum type, int parkID){
		showOrderViewAct(Core.getMainActivity(), index, type, parkID);
    }
    
    public static void showOrderViewAct(Context context, int index,
			Enums.OrderViewActEnum type, int parkID) {
    	showOrderViewAct(context, index, type, parkID, null);
    }

	/**
	 * History opens its own screen, and inside and current orders reuse the registered fragment.
	 * Other types open through MainActivity. When the fragment manager is not in use, only history
	 * is shown.
	 */
	public static void showOrderViewAct(Context context, int index,
			Enums.OrderViewActEnum type, int parkID, CommonFragment.BackKeyListener backKeyListener){
        if (type == Enums.OrderViewActEnum.OrderHistory) {
            OrderHistAct.show(context, index);
        } else if (MainActivity.isUseFragmentManager()
                && (type.isInside() || type.isCurrentOrder())
                && Orders.orderHomeFragment != null) {
            orderHomeFragment.order();
        } else if(MainActivity.isUseFragmentManager()){
			MainActivity.order(index, type, parkID, backKeyListener);
        }
	}

    public static void showCurrentOrder(int index, Enums.OrderViewActEnum type, int parkID){
        MainActivity.order(index, type, parkID);
    }
    
    private static void showCurrentCombinedOrders(){
        if(Orders.orderHomeFragment != null){
            Orders.orderHomeFragment.combinedOrderList();
        }else{
            MainActivity.combinedOrderList(0, Enums.OrderViewActEnum.CurrentOrder, 0);
        }
    }

    public static void showCombinedOrders(int index, Enums.OrderViewActEnum type, int parkID){
        if(Orders.orderHomeFragment != null){
            Orders.orderHomeFragment.combinedOrderList(index, type, parkID);
        }else{
            MainActivity.combinedOrderList(index, type, parkID);
        }
    }
    
    /**
     * Example: opening park 7 while park 3 is requested needs the dialog. Reopening park 7, or
     * asking for -3, -4 or -5, does not.
     */
    public static boolean isNeedShowLoadingDialog(int parkId) {
		boolean isShowLoadingDialog;

		if (parkId > -3
				&& requestOrderParkId != parkId) {
			isShowLoadingDialog = true;
		} else {
			isShowLoadingDialog = false;
		}

		return isShowLoadingDialog;
	}
    
    /**
	 * Метод добавления хендлера для activity списка заказов
	 */
	public static void startRequestOrder(final int parkId, @NotNull Handler handler) {
        // The handler is registered even for parks -3 and below, which get no requests here. With
        // subscriptions, a pending unsubscribe for the same park is cancelled so the subscription
        // continues, and one for another park is sent at once. A new subscribe is sent only for a
        // different park. Without subscriptions, a timer built with 5000 ms sends the park request
        // and is replaced when the park changes.
        addParkOrdersHandler(parkId, handler);
		if (parkId <= -3) {
			return;
		}

		if (ServerSettings.isUseSubscribeOrders()) {
			if (unSubscribeOrdersTimer.isLaunched()) {
				if (parkId == requestOrderParkId) {
					unSubscribeOrdersTimer.stop();
					return;
				} else {
					unSubscribeOrdersTimer.onTick();
				}
			}
			if (requestOrderParkId != parkId) {
				requestOrderParkId = parkId;
				Network.getInstance().sendSubscribeOrdersReq(parkId);
			}
		} else {
			if (requestOrderParkId != parkId) {
				if (requestOrdersTimer != null) {
					requestOrdersTimer.stop();
				}

				requestOrderParkId = parkId;

				requestOrdersTimer = new EverySecTimer(1000 * 5) {
					@Override
					public void onTick() {
						Network.getInstance().sendParkingOrdersReq(parkId);
					}
				};
				requestOrdersTimer.startNow();
			}
		}
	}
	
	/**
	 * Завершаем запрос списка заказов - UN_SUBSCRIBE_ORDERS_TIME
	 * */
	public static void stopRequestOrder(int parkId) {
		// With subscriptions, the unsubscribe is delayed by UN_SUBSCRIBE_ORDERS_TIME. A pending
		// unsubscribe for another park is sent now, then the timer restarts for this park;
		// reopening this park in time lets startRequestOrder cancel the unsubscribe. Without
		// subscriptions, polling stops at once.
		if (ServerSettings.isUseSubscribeOrders()) {
			if (unSubscribeOrdersTimer.isLaunched()) {
				if (parkId != requestOrderParkId) {
					unSubscribeOrdersTimer.onTick();
				}
			}
			unSubscribeOrdersTimer.stop();
			requestOrderParkId = parkId;
			unSubscribeOrdersTimer.start();
		} else {
			requestOrderParkId = 0;
			if (requestOrdersTimer != null) {
				requestOrdersTimer.stop();
			}
		}
	}

	/**
	 * Мгновенно завершение запроса списка заказов (после смены экрана/фрагмента)
	 * */
	public static void clearRequestOrderParkId() {
		// Forgets the park and stops the timers without sending an unsubscribe request.
		requestOrderParkId = 0;
		if (ServerSettings.isUseSubscribeOrders()) {
			if (unSubscribeOrdersTimer != null) {
				unSubscribeOrdersTimer.stop();
			}
		} else {
			if (requestOrdersTimer != null) {
				requestOrdersTimer.stop();
			}
		}
	}

	/**
	 * One-shot: sends the unsubscribe for the requested park, if there is one, resets the park to
	 * 0 and stops itself. startRequestOrder and stopRequestOrder also call onTick directly to
	 * unsubscribe at once.
	 */
	private static EverySecTimer unSubscribeOrdersTimer = new EverySecTimer(
			UN_SUBSCRIBE_ORDERS_TIME) {

		@Override
		public void onTick() {
			if(requestOrderParkId != 0) {
				Network.getInstance().sendUnSubscribeOrdersReq(requestOrderParkId);
				requestOrderParkId = 0;
			}
			stop();
		}
	};
	
	/**
	 * Keeps the stored list only when already subscribed to this same park, so a list received
	 * during the subscription shows at once. Otherwise the old list is cleared first.
	 */
	public static void openOrdersListAct(int parkId, Activity activity){
		if (!ServerSettings.isUseSubscribeOrders()
				|| parkId != requestOrderParkId) {
			clearParkingOrderList(parkId);
		}

		OrdersListAct.show(activity, parkId);
    }
	
	/**
	 * One handler per park; registering again replaces the previous handler.
	 */
	private static void addParkOrdersHandler(int parkId, @NotNull Handler handler){
	    Orders.parkOrdersHandlerMap.put(parkId, handler);
    }
	
	public static void deletParkOrdersHandler(int parkId){
        Orders.parkOrdersHandlerMap.delete(parkId);
    }

    static void deleteAllParkOrdersHandler(){
        Orders.parkOrdersHandlerMap.clear();
    }
	
	/**
	 * Prior orders send -1 and the accept button sends 0. With auto-calculation, the item's
	 * estimate is cast to byte; otherwise the server's fixed minute is sent.
	 */
	private static byte getFastGetOrderButtonMinute(OrderListItem orderItem){
		byte minute;
		
		if(orderItem.isPrior){
			minute = -1;
		}else if(ServerSettings.isUseAcceptButton()){
			minute = 0;
		}else if (ServerSettings.getAvgSpeedSettings().useAutoCalcDriverSourceTime
                && ServerSettings.isSortedByDistance() && orderItem.distFromCrew > 0) {
			minute = (byte) orderItem.avgTimeOfSourceForButton;
		} else{
			minute = ServerSettings.getFastGetOrderButtonMinute();
		}		
		
		return minute;
	}

	/**
	 * Follows the same cases as getFastGetOrderButtonMinute for the label. A negative server byte
	 * is shown as its unsigned value by adding 256, so -56 reads as 200 min.
	 */
	public static String getFastGetOrderButtonText(Context context, OrderListItem orderItem){
		String timerInfo = "";
		
		if((orderItem.isPrior && !orderItem.isCombinedOrders)){
			timerInfo = context.getString(R.string.by_time);
		}else if((ServerSettings.isUseAcceptButton() || orderItem.isCombinedOrders)){
			timerInfo += context.getString(R.string.s_accept);
		}else if (ServerSettings.getAvgSpeedSettings().useAutoCalcDriverSourceTime
                && ServerSettings.isSortedByDistance()
                && orderItem.distFromCrew > 0) {
			timerInfo = orderItem.avgTimeOfSourceForButton + " " + context.getString(R.string.s_min);
		}else if (ServerSettings.getFastGetOrderButtonMinute() == 0) {
            timerInfo = context.getString(R.string.s_im_here);
        }else if (ServerSettings.getFastGetOrderButtonMinute() > 0) {
			timerInfo = (int) ServerSettings.getFastGetOrderButtonMinute()
					+ " " + context.getString(R.string.s_min);
		} else {
			timerInfo = ServerSettings.getFastGetOrderButtonMinute() + 256
					+ " " + context.getString(R.string.s_min);
		}
		
		return timerInfo;
	}

    public static void nextCombinedPart(Activity activity, OrderListItem orderItem, boolean isClickFullOrder){
        nextCombinedPart(activity, orderItem.id, orderItem.gprsState, isClickFullOrder);
    }

    /**
     * Moves a combined part one step: AtPlace parts go Inside, and None and Accepted parts go
     * AtPlace. Any other state asks whether to finish the part.
     */
    public static void nextCombinedPart(Activity activity, int orderId, Enums.GPRSOrderStateEnum orderState, boolean isClickFullOrder){
        switch (orderState){
            case AtPlace:
                setStateForPartCombinedOrder(orderId, StatePartCombinedEnum.Inside);
                break;

            case None:
            case Accepted:
                setStateForPartCombinedOrder(orderId, StatePartCombinedEnum.AtPlace);
                break;

            default:
                showCombinedPartTermDialog(activity, orderId, isClickFullOrder);
                break;
        }
    }

    /**
     * Success and failure each send the matching state and close the activity unless the full
     * order is shown; cancel does nothing.
     */
    private static void showCombinedPartTermDialog(final Activity activity, final int orderID, final boolean isClickFullOrder){
        new DialogMsg(activity).showMessageWithOkMoreAndCancel(activity.getString(R.string.btn_finish_order), activity.getString(R.string.finish_order_quest),
                activity.getString(R.string.btn_success), activity.getString(R.string.unsuccess),
                activity.getString(R.string.s_cancel), new DialogMsg.IDialogThreeListener(){
            @Override
            public void onPositive() {
                Orders.setStateForPartCombinedOrder(orderID, StatePartCombinedEnum.Success);

                if(!isClickFullOrder){
                    activity.finish();
                }
            }

            @Override
            public void onNeutral() {
                Orders.setStateForPartCombinedOrder(orderID, StatePartCombinedEnum.Unsuccess);

                if(!isClickFullOrder){
                    activity.finish();
                }
            }

            @Override
            public void onNegative() {

            }
        });
    }

    /**
     * Sends a separate Success request for every part.
     */
    public static void successTermCombinedOrders(OrderList combinedOrderList){
        ArrayList<OrderListItem> orderList = combinedOrderList.getList();

        for(OrderListItem orderListItem : orderList){
            Orders.setStateForPartCombinedOrder(orderListItem.id, StatePartCombinedEnum.Success);
        }
    }

	/**
	 * Allowed only when the server permits rating and the last order ended no more than
	 * RATING_FINISH_TIME ago.
	 */
	public static boolean isCanSetRatingForLastOrder(){
        return ServerSettings.isCanRateOrder()
        		&& Orders.lastOrder != null
        		&& Orders.lastOrder.getTimeFromEndOrderInMSec() <= RATING_FINISH_TIME;
	}

	public static void showSetRatingActivity(Activity activity){
        OrderRatingActivity.show(activity, Orders.lastOrder);
	}

	/**
	 * Needs a last order. The rating is sent only for that order's id, and the order is then
	 * cleared so the rating is sent once.
	 */
	public static void setRatingForLastOrder(int orderId, byte rating, String reward){
		if(orderId == Orders.lastOrder.id){
            Network.getInstance().sendRateOrder(orderId, rating, reward);
			Orders.lastOrder = null;
		}
	}

    /**
     * The numbers are what setStateForPartCombinedOrder sends. value maps a number back to a state
     * and falls back to AtPlace for unknown numbers.
     */
    public enum StatePartCombinedEnum{
        AtPlace(0), Absent(1), Inside(2), Success(3), Unsuccess(4);

        private int number;

        StatePartCombinedEnum(int N){
            number = N;
        }

        public int getNumber(){
            return number;
        }

        public static StatePartCombinedEnum value(int N){
            StatePartCombinedEnum result = StatePartCombinedEnum.AtPlace;

            for(StatePartCombinedEnum state : values()){
                if(state.number == N){
                    result = state;
                    break;
                }
            }

            return result;
        }
    }
}
