/* Stand-in for the Tencent XG push SDK (not served): the debug switch. */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
	static boolean debug;

	/** With debug on, the stand-in logs what it hands to the app's receiver. */
	public static void enableDebug(Context context, boolean enable) {
		debug = enable;
	}
}
