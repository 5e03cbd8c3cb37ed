/*
 * Shows an AgreementPage as the content and lets it handle back on every finish call, before the
 * activity closes.
 */
package com.zenbetro.cloud.social;

import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.AgreementPage;

public class ReadMeActivity extends BaseActivity {
	
	AgreementPage presenter ;
	
	@Override
	public void finish() {
		presenter.onBackPressed();
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter=new AgreementPage(this);
		setContentView(presenter.getRootView());
	}
}
