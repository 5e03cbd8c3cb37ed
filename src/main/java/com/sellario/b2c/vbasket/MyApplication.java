/*
 * Registers itself as the process-wide instance, loads AppConfig, and then registers a
 * BootReceiver at runtime for connectivity, screen and unlock broadcasts. Other code calls its
 * helpers to send broadcasts scoped to this package, schedule a repeating alarm broadcast, and
 * post notifications. onConnectivityChanged calls startLocation once a network is connected.
 * startLocation and its one-shot listeners pass each position to updateCity, which writes the
 * geocoded locality into AppConfig.cityName. getInstance returns null until onCreate has run.
 */
package com.sellario.b2c.vbasket;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.sellario.cloud.receiver.BootReceiver;
import com.zenbetro.facecapture.AppConfig;

import java.util.List;

/**
 * The application: keeps the settings loaded, sends the app's broadcasts and notifications, and
 * tracks the city the device is in.
 */
public class MyApplication extends Application {
	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so getInstance is non-null for everything that runs after this point.
		instance = this;
		// Settings are loaded before the receiver below is registered, so AppConfig is populated
		// before any of those broadcasts can arrive.
		AppConfig.initialize(this);
		// Android delivers these only to receivers registered at runtime.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(new BootReceiver(), filter);
	}

	/** Sends the action to the app's own receivers, the registered ones included. */
	public void sendActionBroadcast(String action) {
		Intent intent = new Intent(action);
		// An implicit broadcast without a package would not reach manifest-declared receivers on
		// newer Android versions, and other apps could see it.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	public void reportStatus(String status) {
		Log.d("MyApplication", status);
	}

	public void exit() {
		sendActionBroadcast("Exit.Cloud.OA.Action");
	}

	public void onConnectivityChanged() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// before isConnected.
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			startLocation();
		}
	}

	/** Repeats the action every 15 minutes while the app lives. */
	public void startAlarm(String action) {
		// The PendingIntent is matched on the action and package, so a second call with the same
		// action updates the existing PendingIntent and replaces its alarm. Different actions get
		// separate alarms.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(action).setPackage(getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The first alarm fires 15 minutes from now on the wall clock, and RTC_WAKEUP wakes the
		// device. From API 19 on, repeating alarms are inexact, so the interval is approximate.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
	}

	/** flags: 1 adds sound, 2 adds vibration. */
	public void showNotification(int id, int iconRes, String title, String text, Intent intent, int flags) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Re-creating an existing channel keeps its importance and the user's settings, but
			// the channel name is changed to this title.
			nm.createNotificationChannel(new NotificationChannel("message", title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, "message");
		} else {
			builder = new Notification.Builder(this);
		}
		// For example, flags 3 gives DEFAULT_SOUND | DEFAULT_VIBRATE and flags 0 gives no
		// defaults. Bits above 2 are ignored.
		int defaults = 0;
		if ((flags & 1) != 0) defaults |= Notification.DEFAULT_SOUND;
		if ((flags & 2) != 0) defaults |= Notification.DEFAULT_VIBRATE;
		builder.setSmallIcon(iconRes).setContentTitle(title).setContentText(text).setTicker(text)
				.setDefaults(defaults).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// Posting with an id that is already shown replaces that notification.
		nm.notify(id, builder.build());
	}

	/** Takes the last known position, asks for one fresh fix and keeps its city in AppConfig.cityName. */
	public void startLocation() {
		// Without fine location permission nothing is requested, and cityName keeps its previous
		// value.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			// getProviders(true) lists only enabled providers. Each provider gets a cached read
			// and a single request, so cityName can be written several times; the last geocode to
			// finish wins.
			for (String provider : lm.getProviders(true)) {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null) {
					updateCity(last);
				}
				// Callbacks run on the main looper. requestSingleUpdate stops after the first fix,
				// so the listener needs no removal.
				lm.requestSingleUpdate(provider, new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						updateCity(location);
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}
				}, getMainLooper());
			}
		} catch (Exception e) {
			// Because the try wraps the whole loop, the first failure, such as a revoked
			// permission, also skips the remaining providers.
			Log.w("MyApplication", "location: " + e);
		}
	}

	private void updateCity(Location location) {
		try {
			// Asks for at most one address for this position.
			List<Address> list = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			// A missing address or locality, or a geocoder failure, leaves the previous cityName
			// unchanged.
			if (list != null && !list.isEmpty() && list.get(0).getLocality() != null) {
				AppConfig.cityName = list.get(0).getLocality();
			}
		} catch (Exception e) {
		}
	}
}
