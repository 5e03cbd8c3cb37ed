/* Stand-in for the Tencent XG push SDK (not served): a notification the service has shown. */
package com.tencent.android.tpush;

public class XGPushShowedResult {
	private final long msgId;
	private final String title;
	private final String content;
	private final String customContent;
	private final String activity;
	private final int notificationActionType;
	private final int notifactionId;

	public XGPushShowedResult(long msgId, String title, String content, String customContent, String activity,
			int notificationActionType, int notifactionId) {
		this.msgId = msgId;
		this.title = title;
		this.content = content;
		this.customContent = customContent;
		this.activity = activity;
		this.notificationActionType = notificationActionType;
		this.notifactionId = notifactionId;
	}

	public long getMsgId() {
		return msgId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/** JSON object text of the message's custom keys, or null. */
	public String getCustomContent() {
		return customContent;
	}

	/** What a tap opens: with action type 2 a url. */
	public String getActivity() {
		return activity;
	}

	public int getNotificationActionType() {
		return notificationActionType;
	}

	public int getNotifactionId() {
		return notifactionId;
	}

	@Override
	public String toString() {
		return "XGPushShowedResult[msgId=" + msgId + ", title=" + title + ", content=" + content + "]";
	}
}
