package com.zenbetro.cloud.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.sellario.cloud.activity.EanScanResultActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends BackendTestBase {

	private EanScanResultActivity lookUp(String code) {
		EanScanResultActivity a = Robolectric.buildActivity(EanScanResultActivity.class,
				new Intent().putExtra("code", code)).setup().get();
		TextView title = a.findViewById(R.id.titleText);
		waitFor(() -> "条码扫描结果".equals(title.getText().toString()));
		return a;
	}

	private static String shown(EanScanResultActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadData().data;
	}

	@Test
	public void eanLookupShowsProductOrNotFound() {
		String page = shown(lookUp("6901234567892"));
		assertTrue(page, page.contains("海口椰香食品有限公司") && page.contains("3.50") && page.contains("海南省海口市"));

		assertEquals("6900000000007", shown(lookUp("6900000000007")));
		assertEquals("没有找到相关信息", ShadowToast.getTextOfLatestToast());
	}
}
