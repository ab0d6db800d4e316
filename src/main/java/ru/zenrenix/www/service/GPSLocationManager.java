/*
 * Listens to the GPS provider about once a second and keeps the coordinates of the last fix;
 * TaximeterData.tick reads them each second to count distance. The fix flag changes only on a new
 * location (true) or a disabled provider (false). Each real change of the flag, and the moment a
 * listener is set, reaches the GPS listener.
 */
package ru.zenrenix.www.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.osmdroid.util.GeoPoint;

import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.utils.Logger;

/**
 * The driver's position from the device GPS. 0/0 means no fix yet; the GPS listener gets
 * true while there is a fix and false once the provider is off.
 */
public class GPSLocationManager implements LocationListener {
	private double lat = 0;
	private double lon = 0;
	private boolean hasFix = false;
	private UpdateValueListener gpsConnectListener;

	GPSLocationManager(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Asks for updates every 1000 ms with no minimum distance, matching the taximeter's
			// one-second tick.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		} catch (SecurityException | IllegalArgumentException e) {
			// нет разрешения на геолокацию или нет GPS: координат не будет
			Logger.error(e);
		}
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public GeoPoint getGeoPoint() {
		return new GeoPoint(lat, lon);
	}

	/** сразу сообщает текущее состояние */
	public void setGPSConnectListener(UpdateValueListener listener) {
		gpsConnectListener = listener;
		updateGPSConnect();
	}

	private void setFix(boolean fix) {
		// Repeated fixes don't notify again; only a change of the flag reaches the listener.
		if (hasFix == fix)
			return;
		hasFix = fix;
		updateGPSConnect();
	}

	private void updateGPSConnect() {
		if (gpsConnectListener != null)
			gpsConnectListener.update(hasFix);
	}

	@Override
	public void onLocationChanged(Location location) {
		// The coordinates are replaced on every fix; if the request failed they stay at 0/0.
		lat = location.getLatitude();
		lon = location.getLongitude();
		setFix(true);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// The coordinates are kept and only the flag drops. A provider that is turned back on
		// changes nothing until the next fix arrives.
		setFix(false);
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
