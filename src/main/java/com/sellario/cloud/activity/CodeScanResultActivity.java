/*
 * Shows the "text" extra of its launch intent in a text view, with a back button that finishes the
 * screen; when the extra is absent, the view shows no text.
 */
package com.sellario.cloud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenbetro.cloud.social.R;

public class CodeScanResultActivity extends BaseActivity {

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.code_scan_text_result);
		String textResult = this.getIntent().getStringExtra("text");
		((TextView)findViewById(R.id.textResult)).setText(textResult);
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CodeScanResultActivity.this.finish();
			}
		});
	}
}
