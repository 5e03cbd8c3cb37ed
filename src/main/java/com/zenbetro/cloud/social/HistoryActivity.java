/*
 * Shows the identification history view and calls its onBackPressed on every finish, before the
 * activity closes.
 */
package com.zenbetro.cloud.social;

import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.IdentificationHistoryView;

public class HistoryActivity extends BaseActivity {

	IdentificationHistoryView presenter ;

	@Override
	public void finish() {
		presenter.onBackPressed();
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter=new IdentificationHistoryView(this);
		setContentView(presenter.getRootView());
	}

}
