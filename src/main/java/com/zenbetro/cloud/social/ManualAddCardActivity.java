/*
 * Hosts the manual card entry page and lets it handle back on every finish before the activity
 * closes.
 */
package com.zenbetro.cloud.social;

import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.IdCardVerifier;
import com.zenbetro.facecapture.IdCardVerifyPage;
import com.zenbetro.facecapture.PageController;

/**
 * 手动录入
 */
public class ManualAddCardActivity extends BaseActivity {

	PageController presenter;

	@Override
	public void finish() {
		presenter.onBackPressed();
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The literals differ, so IdCardVerifyPage is always built and IdCardVerifier never is.
		presenter = "Normal".equals("MZ") ? new IdCardVerifier(this) : new IdCardVerifyPage(this);
		setContentView(presenter.getRootView());
	}
}
