/*
 * Shows a RegisterPage as the content and lets it handle back on every finish call, before the
 * activity closes.
 */
package com.zenbetro.cloud.social;

import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.RegisterPage;

public class RegActivity extends BaseActivity {
	
	RegisterPage presenter ;
	
	@Override
	public void finish() {
		presenter.onBackPressed();
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter=new RegisterPage(this);
		setContentView(presenter.getRootView());
	}
}
