/* Stand-in for the Tencent XG push SDK (not served): registration, click lookup and notification
 * cancelling. There is no push service behind it; registration answers at once with a token made
 * from the app and the account, sent to the app's receiver as the service's feedback broadcast. */
package com.tencent.android.tpush;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class XGPushManager {

	/** Set on the intent that a tap on a push notification opens the activity with. */
	public static final String EXTRA_CLICKED = "com.tencent.android.tpush.clicked";

	public static void registerPush(Context context, String account) {
		String token = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + account).getBytes())
				.toString().replace("-", "");
		Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
		intent.setPackage(context.getPackageName());
		intent.putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_REGISTER);
		intent.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0);
		intent.putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token);
		if (XGPushConfig.debug) {
			Log.d("XGPush", "register " + account + " -> " + token);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * The intent of a notification tap that opened (or brought back) the activity, or null. It is
	 * reported once: the mark is taken off the activity's intent.
	 */
	public static Intent onActivityStarted(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent == null || !intent.getBooleanExtra(EXTRA_CLICKED, false)) {
			return null;
		}
		intent.removeExtra(EXTRA_CLICKED);
		return intent;
	}

	/** Nothing to report without a push service. */
	public static void onActivityStoped(Activity activity) {
	}

	public static void cancelNotifaction(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	public static void cancelAllNotifaction(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
