/*
 * Stand-in for the scan-frame view of the com.liang.scancode scanner code (not served): the
 * ImageView that the face-capture layouts show as the scan frame (scan_image, scan_image_inner).
 * The pages read only its bounds and visibility, which ImageView has.
 */
package com.liang.scancode.defineview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
