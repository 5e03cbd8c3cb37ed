/*
 * Shows one news item. The NewsInfo from the "newInfo" extra goes to a detail presenter whose root
 * view becomes the content, and finish lets that presenter handle back first.
 */
package com.zenbetro.cloud.social;

import android.os.Bundle;

import com.sellario.cloud.activity.BaseActivity;
import com.sellario.cloud.model.NewsInfo;
import com.zenbetro.facecapture.NewsDetailPage;
import com.zenbetro.facecapture.NewsDetailView;
import com.zenbetro.facecapture.PageController;

public class ShowNewInfoActivity extends BaseActivity {

	PageController presenter ;

	@Override
	public void finish() {
		presenter.onBackPressed();
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the extra is missing; it goes to the presenter unchecked.
		NewsInfo newInfo = (NewsInfo) getIntent().getSerializableExtra("newInfo");
		// Same flavour choice as NewInfoActivity: the xjsb list (NewsListPage) opens NewsDetailView,
		// the other flavours (NewsInfoPage) open NewsDetailPage.
		presenter = "hnsocial".equals("xjsb")?
				new NewsDetailView(this,newInfo):
				new NewsDetailPage(this,newInfo);
		// The two literals compared above differ, so the presenter is always a NewsDetailPage.
		setContentView(presenter.getRootView());
	}

}
