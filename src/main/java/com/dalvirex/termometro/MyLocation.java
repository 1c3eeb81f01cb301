package com.dalvirex.termometro;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Finds the device's location once, from whichever of the GPS and network providers are enabled.
 * The first fix goes to the LocationResult; when none comes within WAIT_MS, the newest last-known
 * location of those providers goes instead, or null when there is none.
 */
public class MyLocation {

	static final long WAIT_MS = 20000;

	/**
	 * The main looper makes the timeout always run on the main thread, whatever thread getLocation
	 * is called on.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationManager lm;
	private LocationResult locationResult;
	private boolean gpsEnabled;
	private boolean networkEnabled;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	/**
	 * Returns false, and calls nothing, when neither provider is enabled.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		// lm must be set before stop(), because stop() uses it.
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// This cancels the timeout and listener left by an earlier call, so only the newest
		// request can answer.
		stop();

		gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gpsEnabled && !networkEnabled)
			return false;

		if (gpsEnabled)
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
		if (networkEnabled)
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
		handler.postDelayed(lastKnown, WAIT_MS);
		return true;
	}

	private void stop() {
		handler.removeCallbacks(lastKnown);
		lm.removeUpdates(listener);
	}

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Stopping first means later fixes and the pending timeout never deliver a second
			// result.
			stop();
			locationResult.gotLocation(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable lastKnown = new Runnable() {
		public void run() {
			stop();
			Location gps = gpsEnabled ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
			Location net = networkEnabled ? lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
			// The network location wins when there is no GPS one or it is newer. With GPS at time
			// 1000 and network at 2000, network is sent. The result is null only when both are
			// null.
			if (gps == null || (net != null && net.getTime() > gps.getTime()))
				locationResult.gotLocation(net);
			else
				locationResult.gotLocation(gps);
		}
	};
}
