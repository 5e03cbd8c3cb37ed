/*
 * Everything happens in the constructor: it sets up the titled layout, then builds one HTML string
 * and hands it straight to the WebView, without any network request.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zenbetro.cloud.social.R;

/**
 * The about page: app name, version and the about text, shown in the WebView of about_me_view.
 */
public class AboutPage extends PageController {

	private WebView webView;

	public AboutPage(Activity activity) {
		super(activity);
		super.initView(R.layout.about_me_view, "关于我们");
		webView = findView(R.id.tvAbout);
		// The transparent background lets the layout behind the WebView show through the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		// htmlEncode makes a < or & in the string resources show as text rather than markup.
		String html = "<html><head><meta charset=\"utf-8\"/>"
				+ "<meta name=\"viewport\" content=\"width=device-width\"/></head><body>"
				+ "<h3>" + TextUtils.htmlEncode(getStringRes(R.string.app_name)) + "</h3>"
				+ "<p>当前版本:" + AppConfig.appVersionName + "</p>"
				+ "<p>" + TextUtils.htmlEncode(getStringRes(R.string.aboutText)) + "</p>"
				+ "</body></html>";
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

}
