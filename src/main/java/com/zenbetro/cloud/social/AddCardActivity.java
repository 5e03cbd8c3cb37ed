/*
 * Hosts a staff collection page and lets that page handle back on every finish before the activity
 * closes.
 */
package com.zenbetro.cloud.social;

import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.PageController;
import com.zenbetro.facecapture.StaffCollectPage;
import com.zenbetro.facecapture.StaffCollectRetryPage;

public class AddCardActivity extends BaseActivity {
	
	PageController presenter ;
	
	@Override
	public void finish() {
		presenter.onBackPressed();
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The two string literals differ, so the comparison is always false and StaffCollectPage
		// is the page always built.
		presenter =  "Normal".equals("MZ")?new StaffCollectRetryPage(this):new StaffCollectPage(this);
		setContentView(presenter.getRootView());
	}

}
