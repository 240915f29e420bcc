/*
 * Foreground service that fetches one location and hands it on by local broadcast. Each start
 * first takes the newest last known fix across enabled providers. Only if there is none does it
 * ask every enabled non-passive provider for updates on the main looper. onLocationChanged sends
 * the first fix and ignores later ones until the next start resets mSent. Updates are removed at
 * that point and again in onDestroy.
 */
package com.obvetia.android.keycofinder.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.proximity.ProximityService;

/**
 * Gets one location fix (the newest last known one, else the first update) and broadcasts it to
 * ProximityService, which stops this service when it has it.
 */
public class BackgroundLocationService2 extends Service implements LocationListener {
	private static final String TAG = "BackgroundLocation";
	private static final int NOTIFICATION_ID = 9998;

	private LocationManager mLocationManager;
	/**
	 * Keeps to one broadcast per start, since several providers may report.
	 */
	private boolean mSent;

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService on O+.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, getString(R.string.channel_id))
				.setSmallIcon(R.drawable.spc_ap)
				.setContentTitle(getString(R.string.app_name))
				.build());
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Reset on every start so that a new command can send a fresh fix.
		mSent = false;
		try {
			Location best = null;
			for (String provider : mLocationManager.getProviders(true)) {
				final Location location = mLocationManager.getLastKnownLocation(provider);
				// Keeps the fix with the larger timestamp: a fix timed 2000 replaces one timed
				// 1000, whatever its provider.
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			}
			if (best != null) {
				onLocationChanged(best);
			} else {
				for (String provider : mLocationManager.getProviders(true)) {
					// The passive provider is skipped. Zero interval and zero distance ask for the
					// first update available.
					if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
						mLocationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, "No location permission", e);
			// Without location permission the service stops without broadcasting anything.
			stopSelf();
		}
		// If the system kills the service, it is not restarted.
		return START_NOT_STICKY;
	}

	@Override
	public void onLocationChanged(final Location location) {
		if (mSent)
			return;
		mSent = true;
		// Stops any further updates once the fix is sent.
		mLocationManager.removeUpdates(this);
		final Intent broadcast = new Intent(ProximityService.FUSED_ACTION_LOCATION_UPDATE);
		broadcast.putExtra("FUSED_LOCATION_UPDATE", location);
		// Reaches only receivers in this process registered for FUSED_ACTION_LOCATION_UPDATE.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}

	@Override
	public void onProviderEnabled(final String provider) {
	}

	@Override
	public void onProviderDisabled(final String provider) {
	}

	@Override
	public void onDestroy() {
		// Drops a pending update request if the service stops before a fix arrived.
		mLocationManager.removeUpdates(this);
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Started only, never bound.
		return null;
	}
}
