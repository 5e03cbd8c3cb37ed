/*
 * Stand-in for Baidu's mobile statistics SDK (com.baidu.mobstat, not served): the analytics
 * service can't be had here, so the page resume and pause events are only logged.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	private static final String TAG = "StatService";

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getName());
	}
}
