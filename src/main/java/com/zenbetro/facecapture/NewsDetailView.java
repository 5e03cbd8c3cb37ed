/*
 * Shows one news item in a WebView. If the item has no stored content, fetchContent downloads the
 * article page and keeps the HTML of the parent of the first element whose name attribute starts
 * with "ContentStart". It saves that HTML on the item and through NewsDao, then sends message
 * -100, whose handler calls loadContent. Otherwise loadContent runs at once: it fills a raw HTML
 * template with the title and content and loads it against the article's directory.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellario.cloud.model.NewsInfo;
import com.zenbetro.cloud.social.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsDetailView extends PageController {
	private WebView webView;
	private NewsInfo newsInfo;

	public NewsDetailView(Activity activity, NewsInfo newsInfo) {
		super(activity);
		this.newsInfo = newsInfo;
		initView();
	}

	/**
	 * Reads one byte at a time until -1 and always closes the stream; toString decodes with the
	 * platform default charset.
	 */
	private String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			int i = is.read();
			while (i != -1) {
				bo.write(i);
				i = is.read();
			}
		} finally {
			is.close();
		}
		return bo.toString();
	}

	private void initView() {
		super.initView(R.layout.show_new_info_view, "查看资讯");
		webView = findView(R.id.webView);
		// 设置WebView属性，能够执行Javascript脚本
		WebSettings webSettings = webView.getSettings();

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 排版适应屏幕
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());

		webSettings.setUseWideViewPort(true);

		// 下载链接交给系统打开
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Log.v("OA", "donwloadurl:" + downloadUrl);
				// Downloads are not handled in the WebView; their URL is handed to whichever app
				// takes an ACTION_VIEW intent.
				Uri uri = Uri.parse(downloadUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			}
		});

		if (StringUtils.isEmpty(newsInfo.getContent())) {
			fetchContent();
		} else {
			loadContent();
		}
	}

	private void loadContent() {
		try {
			InputStream resource = activity.getResources().openRawResource(R.raw.show_content);
			String contentTemplate = readStream(resource);
			// An empty template skips loading entirely, leaving the WebView blank.
			if (!"".equals(contentTemplate)) {
				String content = newsInfo.getContent();
				// Renaming these CSS property names stops the WebView from recognizing the
				// article's own inline values for them.
				content = content.replaceAll("text-indent", "ti");
				content = content.replaceAll("white-space", "ws");
				content = content.replaceAll("line-height", "lh");
				content = content.replaceAll("font-size", "fs");
				content = content.replaceAll("font-family", "ff");

				// quoteReplacement makes any $ or \ in the title or content go in literally
				// instead of being read as group references.
				contentTemplate = contentTemplate.replaceAll("trs_title", Matcher.quoteReplacement(newsInfo.getTitle()));
				contentTemplate = contentTemplate.replaceAll("trs_content", Matcher.quoteReplacement(content));
				// 以资讯地址所在目录为基础地址,加载图片
				String newsUrl = newsInfo.getUrl();
				// Example: "a/b/item.html" gives the base "a/b/", so relative image paths resolve
				// in the article's folder. With no slash the index is -1 and the base is empty.
				int indexOf = newsUrl.lastIndexOf("/");
				String baseUrl = newsUrl.substring(0, indexOf + 1);
				webView.loadDataWithBaseURL(baseUrl, contentTemplate, "text/html", "UTF-8", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// -100 is the code fetchContent sends after storing the content, so loadContent runs from
		// the message handler rather than inside the network callback.
		if (msg.what == -100) {
			loadContent();
		}
	}

	public void fetchContent() {
		showProgress();
		System.out.println(newsInfo.getUrl());
		NetworkHelper.getInstance().postRequest(newsInfo.getUrl(), null, new ResultCallback() {

			@Override
			public void onSuccess(String postString) {
				try {
					Document doc = Jsoup.parse(postString);
					// first() returns null when nothing matches, so first.parent() then throws;
					// the catch turns that into the failure toast.
					Elements elements = doc.getElementsByAttributeValueStarting("name", "ContentStart");
					Element first = elements.first();
					String content = first.parent().html();
					newsInfo.setContent(content);
					// Saving the content lets the next open of this item take the loadContent path
					// without a download.
					new NewsDao(activity).updateContent(newsInfo.getUrl(), content);
					sendWhat(-100);
				} catch (Exception e) {
					e.printStackTrace();
					showToast("加载资讯失败");
				} finally {
					// The progress indicator is hidden after both success and a parse failure.
					hideProgress();
				}
			}

			@Override
			public void onFinish(String failureInfo) {
				// onFinish is this callback's failure path, so it shows the same message as a
				// parse error.
				showToast("加载资讯失败");
				hideProgress();
			}

			@Override
			public void onError(String error, int errorCode) {

			}
		});
	}
}
