/*
 * Loads images from HTTP URLs, serving them from a file cache when present and saving downloads
 * into it as PNG. loadBitmap picks either the cache or a background download on TaskExecutor, and
 * each result, bitmap or null, reaches the BitmapCallback through a Handler message on the thread
 * that called loadBitmap. saveBitmap writes the cache files and reports failures only by printing
 * them.
 */
package com.zenbetro.facecapture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoader {
	private static ImageLoader instance;

	public static ImageLoader getInstance() {
		if (instance == null) {
			return new ImageLoader();
		} else {
			return instance;
		}
	}

	private void sendBitmap(Handler handler, Bitmap bitmap) {
		Message msg = handler.obtainMessage();
		msg.obj = bitmap;
		handler.sendMessage(msg);
	}

	/**
	 * Creates the file if needed and writes the bitmap as PNG, where the quality value 100 has no
	 * effect because PNG is lossless. Exceptions and errors are printed, not passed to the caller.
	 */
	public void saveBitmap(String filename, Bitmap bitmap) {
		Log.v("OA", "saveMyBitmap:" + filename);
		File myCaptureFile;
		try {
			myCaptureFile = new File(filename);
			myCaptureFile.createNewFile();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(myCaptureFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			try {
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void loadBitmap(final String url, final boolean cache, final int scale, final BitmapCallback callback) {
		if (url == null) {
			return;
		}

		// new Handler() binds to the calling thread's Looper, so loadBitmap must run on a thread
		// that has one; handleMessage then runs the callback on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				callback.onBitmapLoaded((Bitmap) msg.obj, url);
			}
		};

		String fn = url.replaceAll("http://", "");
		fn = fn.replaceAll("/", "_");
		fn = fn.replaceAll(":", "_");
		fn = fn.replaceAll("\\?", "_");
		final String cacheFile = AppConfig.imageCacheDir + fn;
		File tmpFile = new File(cacheFile);

		if (cache && tmpFile.exists()) {
			Bitmap bitmap = null;
			// An inSampleSize of 2 decodes at half width and height; a scale of 0 decodes at full
			// size.
			if (scale != 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				bitmap = BitmapFactory.decodeFile(cacheFile, options);
			} else {
				bitmap = BitmapFactory.decodeFile(cacheFile);
			}
			// A cache hit is decoded synchronously here but still delivered through the handler,
			// so the callback runs later from the message queue, not inside this call.
			Message msg = handler.obtainMessage();
			msg.obj = bitmap;
			handler.sendMessage(msg);
		} else {
			TaskExecutor.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					try {
						URL aURL = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
						// Only a 200 response is decoded; any other status, a bad URL, an I/O
						// failure or running out of memory sends a null bitmap instead.
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							Bitmap bitmap = null;
							if (scale != 0) {
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = scale;
								bitmap = BitmapFactory.decodeStream(conn.getInputStream(), null, options);
							} else {
								bitmap = BitmapFactory.decodeStream(conn.getInputStream());
							}
							// The callback is posted before the cache file is written, so it may
							// run while saving is still in progress.
							sendBitmap(handler, bitmap);
							if (cache) {
								saveBitmap(cacheFile, bitmap);
							}
							conn.disconnect();
						} else {
							sendBitmap(handler, null);
							conn.disconnect();
						}
					} catch (OutOfMemoryError e) {
						sendBitmap(handler, null);
					} catch (MalformedURLException e) {
						sendBitmap(handler, null);
					} catch (IOException e) {
						e.printStackTrace();
						sendBitmap(handler, null);
					}
				}
			});
		}
	}
}
