/*
 * Shows the root view of its PageController presenter, and lets the presenter handle back before
 * each finish.
 */
package com.zenbetro.cloud.social;

import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.ModelingListActivity;
import com.zenbetro.facecapture.PageController;

public class PersonModelActivity extends BaseActivity {
	PageController presenter;

	@Override
	public void finish() {
		// Runs on every finish call, not only on back presses.
		presenter.onBackPressed();
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		presenter = new ModelingListActivity(this);

		setContentView(presenter.getRootView());
	}

}
