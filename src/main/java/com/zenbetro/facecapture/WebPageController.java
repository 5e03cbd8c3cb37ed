package com.zenbetro.facecapture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellario.b2c.vbasket.view.InnerWebView;
import com.zenbetro.cloud.social.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a page of the app's server in a WebView. With putSession the request carries the
 * AccessToken (as NetworkHelper sends it), with putMobile the user's phone number.
 */
public class WebPageController extends PageController {

	private InnerWebView webView;
	private final String url;
	private final boolean putSession;
	private final boolean putMobile;
	private boolean pageLoaded;

	/** A page that loads and shows itself at once (WebViewActivity). */
	public WebPageController(Activity activity, String url, String title, boolean putSession, boolean putMobile) {
		this(activity, url, title, putSession, putMobile, false);
		initPage();
		showPage();
		onPageShown();
	}

	/**
	 * A page whose host calls initPage, showPage and onPageShown itself (VBaskMainActivity behind
	 * its start picture). mainPage hides the back button: the back key leaves the app instead.
	 */
	public WebPageController(Activity activity, String url, String title, boolean putSession, boolean putMobile,
			boolean mainPage) {
		super(activity);
		this.url = url;
		this.putSession = putSession;
		this.putMobile = putMobile;
		setBackButtonHidden(mainPage);
		initView(R.layout.web_page_view, title);
		webView = findView(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgress();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideProgress();
				pageLoaded = true;
				LoadingDialog.getInstance().dismiss(activity);
			}
		});
	}

	/** Starts loading the page. */
	public void initPage() {
		loadUrl(url);
	}

	/** Gives the page the focus once it is on screen, so keys and typing reach it. */
	public void showPage() {
		webView.requestFocus();
	}

	/** The loading dialog shown behind the start picture closes once the page has loaded. */
	public void onPageShown() {
		if (pageLoaded) {
			LoadingDialog.getInstance().dismiss(activity);
		}
	}

	public void loadUrl(String url) {
		// Relative urls are pages of the app's server.
		if (url.indexOf("://") == -1) {
			url = AppConfig.serverUrl + url;
		}
		Map<String, String> headers = new HashMap<String, String>();
		if (putSession && StringUtils.hasText(AppConfig.ticket)) {
			headers.put("AccessToken", AppConfig.ticket);
		}
		if (putMobile && StringUtils.hasText(AppConfig.currentUserMobile)) {
			headers.put("PhoneNumber", AppConfig.currentUserMobile);
		}
		webView.loadUrl(url, headers);
	}

	/** A page opened with back=close in its url closes on back instead of stepping back. */
	public boolean canGoBack() {
		String current = webView.getUrl();
		if (current != null && current.indexOf("back=close") != -1) {
			return false;
		}
		return webView.canGoBack();
	}

	public void goBackInWeb() {
		webView.goBack();
	}

	@Override
	public void onDestroy() {
		LoadingDialog.getInstance().dismiss(activity);
		webView.stopLoading();
		if (webView.getParent() != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
		}
		webView.destroy();
	}
}
