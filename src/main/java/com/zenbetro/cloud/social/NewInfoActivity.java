/*
 * Shows a news page built from the launching intent's topic, dataURL and code extras, and lets it
 * handle back before each finish.
 */
package com.zenbetro.cloud.social;

import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.zenbetro.facecapture.NewsInfoPage;
import com.zenbetro.facecapture.NewsListPage;
import com.zenbetro.facecapture.PageController;

public class NewInfoActivity extends BaseActivity {

	PageController presenter ;

	@Override
	public void finish() {
		presenter.onBackPressed();
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The literals differ, so NewsInfoPage is always built; both constructors take the same
		// three extras, any of which is null if the intent lacks it.
		presenter = "hnsocial".equals("xjsb")?
				new NewsListPage(this,getIntent().getStringExtra("topic"),
						getIntent().getStringExtra("dataURL"),
						getIntent().getStringExtra("code")):
				new NewsInfoPage(this,getIntent().getStringExtra("topic"),
						getIntent().getStringExtra("dataURL"),
						getIntent().getStringExtra("code"));
		setContentView(presenter.getRootView());
	}

}
