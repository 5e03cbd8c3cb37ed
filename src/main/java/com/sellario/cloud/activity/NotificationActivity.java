/*
 * Uses a NotificationPage as its whole content view, forwarding activity results and its own
 * destruction to the page. The page can veto finish. The panel is created in onCreate, so finish
 * and onActivityResult need onCreate to have run.
 */
package com.sellario.cloud.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zenbetro.facecapture.NotificationPage;

public class NotificationActivity extends BaseActivity {

	NotificationPage panel;

	@Override
	public void finish() {
		// While onBackPressed returns true, the activity stays open.
		if (!panel.onBackPressed()) {
			super.finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super.onActivityResult is not called; the page alone handles every result.
		panel.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		panel = new NotificationPage(this);
		this.setContentView(panel.getRootView());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (panel != null) {
			panel.onDestroy();
		}
	}
}
