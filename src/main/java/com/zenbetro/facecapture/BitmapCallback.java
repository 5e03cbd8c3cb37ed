/*
 * Receives a loaded bitmap, or null on failure, together with the URL it was requested for.
 */
package com.zenbetro.facecapture;

import android.graphics.Bitmap;

public interface BitmapCallback {
	public void onBitmapLoaded(Bitmap bitmap, String url);
}
