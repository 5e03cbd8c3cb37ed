/*
 * Shows the password change page; finishing always sets RESULT_OK, whatever the page did, and the
 * page gets no back-press call.
 */
package com.zenbetro.cloud.social;

import android.app.Activity;
import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.ChangePasswordPage;

public class ModPwdActivity extends BaseActivity {
	ChangePasswordPage presenter ;
	
	@Override
	public void finish() {
		setResult(Activity.RESULT_OK);
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter=new ChangePasswordPage(this);
		setContentView(presenter.getRootView());
	}
}
