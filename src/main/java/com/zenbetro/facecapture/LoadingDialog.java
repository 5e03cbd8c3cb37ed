package com.zenbetro.facecapture;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The one "please wait" dialog of the app; a new show replaces the one still open.
 */
public class LoadingDialog {
	private static LoadingDialog instance;
	private ProgressDialog dialog;

	public static LoadingDialog getInstance() {
		if (instance == null) {
			instance = new LoadingDialog();
		}
		return instance;
	}

	public void show(Activity activity) {
		show(activity, "正在加载...");
	}

	public void show(Activity activity, String message) {
		if (activity.isFinishing()) {
			return;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new ProgressDialog(activity);
		dialog.setOwnerActivity(activity);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/** Closes the dialog if it belongs to this activity. */
	public void dismiss(Activity activity) {
		if (dialog != null && dialog.getOwnerActivity() == activity) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}
}
