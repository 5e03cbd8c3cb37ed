/*
 * Shows the about page built by AboutPage and, on finish, lets that page handle back before the
 * activity itself closes.
 */
package com.zenbetro.cloud.social;

import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.AboutPage;

public class AboutMeActivity extends BaseActivity {
	
	AboutPage presenter ;
	
	@Override
	public void finish() {
		presenter.onBackPressed();
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter=new AboutPage(this);
		setContentView(presenter.getRootView());
	}
}
