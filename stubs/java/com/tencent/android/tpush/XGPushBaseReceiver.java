/* Stand-in for the Tencent XG push SDK (not served): the receiver base. It turns the push
 * broadcasts into the callbacks: ACTION_PUSH_MESSAGE carries a text message, ACTION_FEEDBACK a
 * result of the kind EXTRA_TYPE names, with the extras below. */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
				onNotifactionShowedResult(context, new XGPushShowedResult(intent.getLongExtra(EXTRA_MSG_ID, 0),
						intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT),
						intent.getStringExtra(EXTRA_CUSTOM_CONTENT), intent.getStringExtra(EXTRA_ACTIVITY),
						intent.getIntExtra(EXTRA_NOTIFICATION_ACTION_TYPE, 0), intent.getIntExtra(EXTRA_NOTIFACTION_ID, 0)));
				break;
			}
		}
	}
}
