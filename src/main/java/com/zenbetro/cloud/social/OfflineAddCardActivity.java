/*
 * Shows the offline card entry page and calls its onBackPressed on every finish, before the
 * activity closes.
 */
package com.zenbetro.cloud.social;

import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.OfflineCardPage;

public class OfflineAddCardActivity extends BaseActivity {
	OfflineCardPage presenter ;

	@Override
	public void finish() {
		presenter.onBackPressed();
		super.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		presenter=new OfflineCardPage(this);
		setContentView(presenter.getRootView());
	}
}
