/*
 * Static settings, session values and storage paths shared across the app. initialize must run
 * first: it reads version and label, builds the directory paths, device id and user agent, and
 * then loads the stored server and session fields. Other code assigns the fields directly; only
 * the keys that saveSettings writes outlive the process. The camera file name methods take
 * AppConfig.currentActivity as their Context. The clear methods delete only plain files directly
 * inside one directory.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.File;

/**
 * The app's settings and session state. initialize reads them from the "config" preferences,
 * saveSettings writes them back; serverUrl always follows serverHost and serverPort.
 */
public class AppConfig {
	public static String appLabel = "";
	public static String appVersionName = "";
	/**
	 * Defaults used until initialize replaces them with stored values.
	 */
	public static String serverHost = "127.0.0.1";
	public static String serverPort = "80";
	public static String serverUrl = "http://127.0.0.1:80";
	public static String webServicePath = "/FaceService";
	public static boolean isOpenNetwork;
	public static int selectedNetworkType;

	public static String ticket = "";
	public static String currentUserMobile = "";
	public static String loginPassword = "";
	public static String currentUserAccount = "";
	public static String currentUserName = "";
	public static String currentOrgName = "";
	public static String currentUnit = "";
	/**
	 * Written by MyApplication.updateCity; never persisted.
	 */
	public static String cityName = "";
	public static String deviceUuid = "";
	public static String pushToken = "";
	public static String userAgent = "Android";

	public static String statusBarColor = "#1E88E5";
	public static String titleColor = "#FFFFFF";
	public static int actionIconSize = 96;
	public static boolean useScroll;
	public static boolean screenLocked;
	/**
	 * Not among the keys saveSettings writes, so changes to this and the other display flags last
	 * only for the process.
	 */
	public static boolean notificationSound;
	public static boolean notificationVibrate = true;
	/**
	 * Must be set before saveCameraFileName or getCameraFileName is called; a null here throws
	 * inside preferences.
	 */
	public static Activity currentActivity;

	public static String filesDir = "";
	public static String cameraDir = "";
	public static String imageCacheDir = "";
	public static String archiveDir = "";

	private static SharedPreferences preferences(Context context) {
		// Going through the application context lets any Context, an Activity included, reach the
		// same file.
		return context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public static void initialize(Context context) {
		try {
			// A failed lookup is swallowed, leaving the label and version at their previous
			// values.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionName = info.versionName;
			appLabel = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
		} catch (Exception e) {
		}
		// External app storage can be unavailable (null); internal storage is then used.
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		// The trailing slash lets the subfolder names be appended directly.
		filesDir = base.getAbsolutePath() + "/";
		// makeDir returns the path even when the directory could not be created.
		cameraDir = makeDir(filesDir + "camera/");
		imageCacheDir = makeDir(filesDir + "images/");
		archiveDir = makeDir(filesDir + "archive/");
		deviceUuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		userAgent = "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "; " + appLabel + "/" + appVersionName;

		SharedPreferences sp = preferences(context);
		// These fields already hold their defaults, so missing keys keep them.
		serverHost = sp.getString("serverHost", serverHost);
		serverPort = sp.getString("serverPort", serverPort);
		isOpenNetwork = sp.getBoolean("isOpenNetwork", isOpenNetwork);
		selectedNetworkType = sp.getInt("selectedNetworkType", selectedNetworkType);
		// Session fields fall back to empty strings, not to their current values.
		ticket = sp.getString("ticket", "");
		pushToken = sp.getString("pushToken", "");
		currentUserMobile = sp.getString("currentUserMobile", "");
		loginPassword = sp.getString("loginPassword", "");
		currentUserAccount = sp.getString("currentUserAccount", "");
		currentUserName = sp.getString("currentUserName", "");
		currentOrgName = sp.getString("currentOrgName", "");
		currentUnit = sp.getString("currentUnit", "");
		// Built after host and port are loaded; building it earlier would keep the defaults.
		serverUrl = "http://" + serverHost + ":" + serverPort;
	}

	public static void saveSettings(Context context) {
		// Recomputed before writing, so it matches whatever host and port other code assigned.
		serverUrl = "http://" + serverHost + ":" + serverPort;
		// commit writes synchronously and blocks the calling thread until the file is written.
		preferences(context).edit()
				.putString("serverHost", serverHost)
				.putString("serverPort", serverPort)
				.putBoolean("isOpenNetwork", isOpenNetwork)
				.putInt("selectedNetworkType", selectedNetworkType)
				.putString("ticket", ticket)
				.putString("pushToken", pushToken)
				.putString("currentUserMobile", currentUserMobile)
				.putString("loginPassword", loginPassword)
				.putString("currentUserAccount", currentUserAccount)
				.putString("currentUserName", currentUserName)
				.putString("currentOrgName", currentOrgName)
				.putString("currentUnit", currentUnit)
				.commit();
	}

	public static void saveCameraFileName(String fileName) {
		// currentActivity is only used to reach the shared "config" file.
		preferences(currentActivity).edit().putString("cameraFileName", fileName).commit();
	}

	public static String getCameraFileName() {
		return preferences(currentActivity).getString("cameraFileName", "");
	}

	public static void clearOnlineArchive() {
		deleteFiles(archiveDir);
	}

	/** Drops the downloaded update packages. */
	public static void cleanOldCache() {
		// Only the top level of filesDir is scanned; update_ files in subfolders stay.
		File[] files = new File(filesDir).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Matched by name prefix only.
			if (f.isFile() && f.getName().startsWith("update_")) {
				f.delete();
			}
		}
	}

	public static void clearCacheDirs() {
		deleteFiles(cameraDir);
	}

	public static void clearImageCache() {
		deleteFiles(imageCacheDir);
	}

	private static void deleteFiles(String dir) {
		// listFiles returns null for a missing or unreadable directory, and then nothing is
		// deleted.
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Subdirectories and their contents are left in place.
			if (f.isFile()) {
				f.delete();
			}
		}
	}

	private static String makeDir(String path) {
		// The mkdirs result is ignored; a failure shows up later, when files are written there.
		new File(path).mkdirs();
		return path;
	}
}
