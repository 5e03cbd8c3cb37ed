/*
 * Looks up a product by the EAN in the launch intent's "code" extra by posting it to a remote
 * barcode query service through NetworkHelper. On success it builds an HTML page from the JSON
 * fields, escaping each one, and loads it into the WebView. On failure it shows only the code and
 * a not-found toast. onCreate must assign the views and the activity field before calling
 * queryProduct, because the callbacks use them.
 */
package com.sellario.cloud.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetro.cloud.social.R;
import com.zenbetro.facecapture.NetworkHelper;
import com.zenbetro.facecapture.RequestParams;
import com.zenbetro.facecapture.ResultCallback;

import org.json.JSONObject;

public class EanScanResultActivity extends BaseActivity {

	private TextView titleView;
	private ProgressBar progressBar;
	private EanScanResultActivity activity;
	private WebView webView;

	/**
	 * String.valueOf turns null into the text "null" instead of throwing, and htmlEncode escapes
	 * markup, so "A&B" becomes "A&amp;B" in the page.
	 */
	private static String htmlText(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	private void queryProduct(final String ean) {
		RequestParams params = new RequestParams();
		params.put("ean", ean);
		NetworkHelper.getInstance().postRequest(
				"http://www.liantu.com/tiaoma/query.php", params,
				new ResultCallback() {

					@Override
					public void onError(String error, int code) {
					}

					@Override
					public void onFinish(String result) {
						// onFinish shows the raw response text as a toast and resets the header
						// and spinner.
						Toast.makeText(activity, result, Toast.LENGTH_LONG)
								.show();
						titleView.setText("条码扫描结果");
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(String result) {
						try {
							// A missing field makes getString throw, and the catch replaces the
							// whole page with the escaped code alone.
							JSONObject json = new JSONObject(result);
							String titleSrc = json.getString("titleSrc");
							String html = "<!DOCTYPE html>";
							html += "<html>";
							html += "<head>";
							html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";
							html += "<title>商品信息</title>";
							html += "</head><body>";
							html += "<div><img src='"+htmlText(titleSrc)+"' /></div>";
							html += "<div>条码：" + htmlText(ean) + "</div>";
							html += "<div>商品产地：" + htmlText(json.getString("place"))
									+ "</div>";
							html += "<div>参考价格：<font color='red'>"+htmlText(json.getString("price"))
									+ "</font>元</div>";
							html += "<div>厂商代码："
									+ htmlText(json.getString("faccode")) + "</div>";
							html += "<div>商品国别："
									+ htmlText(json.getString("guobie")) + "</div>";
							html += "<div>厂商名称：" + htmlText(json.getString("fac_name"))
									+ "</div>";
							html += "<div>注册状态："
									+ htmlText(json.getString("fac_status")) + "</div>";
							html += "</body></html>";
							// The charset is given in the MIME type so the Chinese labels decode
							// as UTF-8. The page goes as base64, so the '#' of an entity does not
							// end the data URL and a '%' is not read as an escape.
							webView.loadData(Base64.encodeToString(html.getBytes("UTF-8"), Base64.NO_PADDING),
									"text/html; charset=utf-8", "base64");
						} catch (Exception e) {
							webView.loadData(htmlText(ean),
									"text/html; charset=utf-8", "UTF-8");
							Toast.makeText(activity, "没有找到相关信息", Toast.LENGTH_LONG)
									.show();
						} finally {
							titleView.setText("条码扫描结果");
							progressBar.setVisibility(View.GONE);
						}
					}
				});
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eancode_text_result);
		String ean = this.getIntent().getStringExtra("code");
		titleView = findViewById(R.id.titleText);
		titleView.setText("正在查询商品...");
		progressBar = findViewById(R.id.progressBar1);
		activity = this;
		webView = findViewById(R.id.webView1);
		queryProduct(ean);
		findViewById(R.id.backButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EanScanResultActivity.this.finish();
					}
				});
	}
}
