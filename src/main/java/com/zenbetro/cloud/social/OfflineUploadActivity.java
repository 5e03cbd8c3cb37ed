/*
 * Hosts an OfflineCardListPage presenter that supplies the content view. Resume, activity results
 * and finish are forwarded to it.
 */
package com.zenbetro.cloud.social;

import android.content.Intent;
import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.OfflineCardListPage;
import com.zenbetro.facecapture.OfflineCardVerifier;

public class OfflineUploadActivity extends BaseActivity {
	OfflineCardListPage presenter ;

	@Override
	public void finish() {
		// The presenter's back handling runs on every finish, before the activity closes.
		presenter.onBackPressed();
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super is not called, so results reach only the presenter.
		presenter.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The two literals differ, so the comparison is false and OfflineCardListPage is built.
		presenter="Normal".equals("MZ") ? new OfflineCardVerifier(this) : new OfflineCardListPage(this);
		setContentView(presenter.getRootView());
	}

	@Override
	public void onResume() {
		super.onResume();
		presenter.onResume();
	}
}
