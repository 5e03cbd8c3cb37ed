/*
 * Shows the verification help page from VerifyHelpPage and lets it handle back before the activity
 * finishes.
 */
package com.zenbetro.cloud.social;

import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.VerifyHelpPage;

public class HelpActivity extends BaseActivity {
	
	VerifyHelpPage presenter ;
	
	@Override
	public void finish() {
		presenter.onBackPressed();
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter=new VerifyHelpPage(this);
		setContentView(presenter.getRootView());
	}
}
