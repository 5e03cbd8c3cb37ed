package com.zenbetro.facecapture;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window set-up shared by the web screens.
 */
public class ActivityHelper {

	/** The window shrinks above the soft keyboard, so the focused field of a web form stays visible. */
	public static void init(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
}
