/*
 * Shows a bundled HTML help page in a WebView under a fixed title. An optional "cmd" extra from
 * the starting intent becomes the URL fragment, so the page can open at a section. Loading is
 * posted to the view so it runs after the view setup.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.graphics.Color;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenbetro.cloud.social.R;

public class VerifyHelpPage extends PageController {
	private WebView webView;
	/**
	 * getStringExtra returns null when the intent has no "cmd" extra, which replaces this empty
	 * default.
	 */
	private String command = "";

	public VerifyHelpPage(Activity activity) {

		super(activity);

		command = activity.getIntent().getStringExtra("cmd");
		setupWebView();
	}

	private void setupWebView() {
		super.initView(R.layout.about_me_view, "认证流程及常见问题");

		webView = findView(R.id.tvAbout);

		WebSettings webSettings = webView.getSettings();

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		webSettings.setUseWideViewPort(true);
		webView.post(new Runnable() {
			@Override
			public void run() {
				// With no "cmd" extra the page loads without a fragment.
				if(command==null){
					webView.loadUrl("file:////android_asset/html/help.html");
				}else{
					webView.loadUrl("file:////android_asset/html/help.html#"+command);
				}				
			}
		});
	}

}
