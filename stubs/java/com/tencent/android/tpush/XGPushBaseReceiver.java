/* Stand-in for the Tencent XG push SDK (not served): the receiver base. It turns the push
 * broadcasts into the callbacks: ACTION_PUSH_MESSAGE carries a text message, ACTION_FEEDBACK a
 * result of the kind EXTRA_TYPE names, with the extras below. A delivered (shown) message first
 * gets the service's own notification, as the push service posts it. */
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

	public static final String EXTRA_TYPE = "type";
	public static final int TYPE_REGISTER = 1;
	public static final int TYPE_UNREGISTER = 2;
	public static final int TYPE_SET_TAG = 3;
	public static final int TYPE_DELETE_TAG = 4;
	public static final int TYPE_CLICKED = 5;
	public static final int TYPE_SHOWED = 6;

	public static final String EXTRA_ERROR_CODE = "errorCode";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_TAG = "tag";
	public static final String EXTRA_MSG_ID = "msgId";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_CUSTOM_CONTENT = "customContent";
	public static final String EXTRA_ACTIVITY = "activity";
	public static final String EXTRA_NOTIFICATION_ACTION_TYPE = "notificationActionType";
	public static final String EXTRA_NOTIFACTION_ID = "notifactionId";
	/** Of a click result: 0 the notification was opened, 2 it was cleared. */
	public static final String EXTRA_ACTION_TYPE = "actionType";

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tag);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tag);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	/**
	 * The service's own notification of a delivered message, posted before the app hears of it: a
	 * tap opens the activity the message names (action type 1), else the app's launcher, with
	 * XGPushManager.EXTRA_CLICKED set so that onActivityStarted reports the click.
	 */
	private static void show(Context context, XGPushShowedResult message) {
		Intent open = message.getNotificationActionType() == 1 && message.getActivity() != null
				? new Intent().setClassName(context, message.getActivity())
				: context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		open.putExtra(XGPushManager.EXTRA_CLICKED, true);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel("xgpush", "推送消息", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "xgpush");
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(context.getApplicationInfo().icon).setContentTitle(message.getTitle())
				.setContentText(message.getContent()).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, message.getNotifactionId(), open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		nm.notify(message.getNotifactionId(), builder.build());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (XGPushConfig.debug) {
			Log.d("XGPush", "receive " + intent);
		}
		if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
			onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_TITLE),
					intent.getStringExtra(EXTRA_CONTENT), intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
		} else if (ACTION_FEEDBACK.equals(intent.getAction())) {
			int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
			switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
			case TYPE_REGISTER:
				onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
				break;
			case TYPE_UNREGISTER:
				onUnregisterResult(context, errorCode);
				break;
			case TYPE_SET_TAG:
				onSetTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG));
				break;
			case TYPE_DELETE_TAG:
				onDeleteTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG));
				break;
			case TYPE_CLICKED:
				onNotifactionClickedResult(context, new XGPushClickedResult(intent.getLongExtra(EXTRA_MSG_ID, 0),
						intent.getStringExtra(EXTRA_TITLE), intent.getLongExtra(EXTRA_ACTION_TYPE, 0)));
				break;
			case TYPE_SHOWED:
				XGPushShowedResult shown = new XGPushShowedResult(intent.getLongExtra(EXTRA_MSG_ID, 0),
						intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT),
						intent.getStringExtra(EXTRA_CUSTOM_CONTENT), intent.getStringExtra(EXTRA_ACTIVITY),
						intent.getIntExtra(EXTRA_NOTIFICATION_ACTION_TYPE, 0), intent.getIntExtra(EXTRA_NOTIFACTION_ID, 0));
				show(context, shown);
				onNotifactionShowedResult(context, shown);
				break;
			}
		}
	}
}
