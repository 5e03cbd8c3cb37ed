/*
 * Shows AssociateStaffPage; finishing always reports RESULT_OK to the caller, and the page gets no
 * back-press call.
 */
package com.zenbetro.cloud.social;

import android.app.Activity;
import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.AssociateStaffPage;

public class JionToUserActivity extends BaseActivity {
	
	AssociateStaffPage presenter ;
	
	@Override
	public void finish() {
		setResult(Activity.RESULT_OK);
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter=new AssociateStaffPage(this);
		setContentView(presenter.getRootView());
	}
}
