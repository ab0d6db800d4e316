package ru.zenrenix.www.Network;

import android.os.Handler;

import java.util.ArrayList;

import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.BaseParam;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingOrder;
import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * Client of the dispatcher server. Requests are fire-and-forget; answers and server pushes go,
 * on the main thread, to the sinks in Core, Orders and the storages and to the one-shot
 * Handlers set just before a request.
 */
public class Network {
	private static volatile Network instance;

	private volatile Enums.NetworkStateEnum connectionState = Enums.NetworkStateEnum.disconected;
	/** пока водитель заблокирован, переподключаемся реже */
	private boolean longReconnectPause = false;

	private UpdateValueListener serverConnectListener;
	private Handler orderRefuseHandler;
	private Handler priorOrderCancelDrvHandler;
	private Handler orderGetedHandler;
	private Handler parkingCrewsHandler;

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

	public void stop() {
		throw new UnsupportedOperationException("gap");
	}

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
		throw new UnsupportedOperationException("gap");
	}

	public void sendGetOrder(OrderListItem item, byte minutes) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendConfirmIncomingOrder(OrderListItem item, byte minutes) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendGetOrderInQueue(int orderId) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendConfirmOrderInQueue(int orderId) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendSetStateForPartCombinedOrder(int orderId, int state) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendAtPlace() {
		throw new UnsupportedOperationException("gap");
	}

	public void sendInside() {
		throw new UnsupportedOperationException("gap");
	}

	public void sendConnectClientAndDriver(int orderId) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendRequestOrderById(ArrayList<ParkingOrder> orders) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendSubscribeOrdersReq(int parkId) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendUnSubscribeOrdersReq(int parkId) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendParkingOrdersReq(int parkId) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendParkInfoReq(int parkId) {
		throw new UnsupportedOperationException("gap");
	}

	/** parkId -1 - покинуть стоянку */
	public void sendParkingRegister(int parkId) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendDriverRelease(TMDriverClasses.DriverRelease driverRelease) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendAlarm() {
		throw new UnsupportedOperationException("gap");
	}

	/** dayTime 0 - история за сегодня */
	public void sendOrdersHistoryReq(int dayTime) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendRateOrder(int orderId, byte rating, String reward) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendNewsItemReq(int newsId) {
		throw new UnsupportedOperationException("gap");
	}

	/** пустой список - фильтр выключен */
	public void sendOrderFilters(ArrayList<BaseParam> params) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendUseDistribOrdersParams(boolean use, boolean useDriverParams) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendDistribOrdersParams(ArrayList<BaseParam> params) {
		throw new UnsupportedOperationException("gap");
	}

	public void sendCrewState(int stateId) {
		throw new UnsupportedOperationException("gap");
	}
}
