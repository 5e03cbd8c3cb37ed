/* Stand-in for the Tencent XG push SDK (not served): a notification click or clear. */
package com.tencent.android.tpush;

public class XGPushClickedResult {
	private final long msgId;
	private final String title;
	private final long actionType;

	public XGPushClickedResult(long msgId, String title, long actionType) {
		this.msgId = msgId;
		this.title = title;
		this.actionType = actionType;
	}

	/** 0 the notification was opened, 2 it was cleared. */
	public long getActionType() {
		return actionType;
	}

	@Override
	public String toString() {
		return "XGPushClickedResult[msgId=" + msgId + ", title=" + title + ", actionType=" + actionType + "]";
	}
}
