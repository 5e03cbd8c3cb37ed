/*
 * Shows the user agreement page. A WebView in the page layout is set up for JavaScript, a
 * single-column wide-viewport layout and a transparent background, and then loads a bundled HTML
 * file from the app assets.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.graphics.Color;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenbetro.cloud.social.R;

public class AgreementPage extends PageController{

	private WebView webView ;
	
	public AgreementPage(Activity activity) {
		super(activity);
		
		super.initView(R.layout.about_me_view, "用户使用协议");
		webView = findView(R.id.tvAbout);
		WebSettings webSettings = webView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		webView.setBackgroundColor(Color.TRANSPARENT);
		webSettings.setUseWideViewPort(true);
	    // The load is posted to the view's queue, so it runs later on the UI thread, after the
	    // constructor has finished.
	    webView.post(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl("file:////android_asset/html/readme.html");
			}});
	}

}
