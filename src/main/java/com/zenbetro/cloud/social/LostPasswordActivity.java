/*
 * Shows the password reset page; finish adds nothing to the superclass, so the page gets no back
 * notice.
 */
package com.zenbetro.cloud.social;

import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.ResetPasswordPage;

public class LostPasswordActivity extends BaseActivity {
	
	ResetPasswordPage presenter ;
	
	public void finish() {
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter=new ResetPasswordPage(this);
		setContentView(presenter.getRootView());
	}
	
}
