/*
 * Foreground service that creates and owns the long-lived objects and hands them out through
 * getters. Core binds to it, gets the service from sBinder and then calls init(). init() registers
 * the service with Core and creates the taximeter, the GPS manager and the storages; until then
 * the getters return null. startNetworkConnection starts the server connection separately.
 */
package ru.zenrenix.www.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.Storage.Zone.ZonesStorage;
import ru.zenrenix.www.misc.CityRanges;
import ru.zenrenix.www.utils.TMNotification;

/**
 * Foreground service that holds the long-lived state: the taximeter, the GPS position and the
 * server's zones, city ranges and attributes. Core binds it and calls init() once connected.
 */
public class TMService extends Service {
	/**
	 * Handed to every bind; getService returns this service instance.
	 */
	private final IBinder binder = new sBinder();
	private TaximeterData taximeterData;
	private GPSLocationManager gpsLocationManager;
	private ZonesStorage zonesStorage;
	private CityRanges cityRanges;
	private AttributesStorage attributesStorage;

	public class sBinder extends Binder {
		public TMService getService() {
			return TMService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// после startForegroundService уведомление нужно показать в течение 5 секунд
		TMNotification.showMain(this, Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? R.drawable.icon0_old : R.drawable.icon0);
		// START_NOT_STICKY: if the system kills the service, it isn't recreated on its own.
		return START_NOT_STICKY;
	}

	public void init() {
		// Registered first, because tick() reaches the GPS manager through Core; while that
		// manager is null, tick() counts no distance.
		Core.setTMService(this);
		taximeterData = TaximeterData.load();
		gpsLocationManager = new GPSLocationManager(this);
		zonesStorage = new ZonesStorage();
		cityRanges = new CityRanges();
		attributesStorage = new AttributesStorage();
	}

	/** соединение с сервером по настройкам соединения; оно переподключается само */
	public void startNetworkConnection() {
		Network.getInstance().start();
	}

	public TaximeterData getTaximeterData() {
		return taximeterData;
	}

	public GPSLocationManager getGPSLocationManager() {
		return gpsLocationManager;
	}

	public ZonesStorage getZonesStorage() {
		return zonesStorage;
	}

	public CityRanges getCityRanges() {
		return cityRanges;
	}

	public AttributesStorage getAttributesStorage() {
		return attributesStorage;
	}
}
