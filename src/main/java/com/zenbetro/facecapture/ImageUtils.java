package com.zenbetro.facecapture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.widget.ImageView;

import com.sellario.b2c.vbasket.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers: Base64 JPEG text for requests and the local face table, decoding, rotation and
 * loading an image URL into an ImageView.
 */
public class ImageUtils {

	/**
	 * The bitmap as JPEG at the given quality (0-100), Base64 text without line breaks. This is
	 * the form the server takes in Image / ImageList and that card_face keeps.
	 */
	public static String compressBitmap(Bitmap bitmap, int quality) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Decodes Base64 image text such as compressBitmap writes.
	 */
	public static Bitmap decodeBitmap(String base64) {
		return decodeBitmap(Base64.decode(base64, Base64.DEFAULT));
	}

	/**
	 * Null (no image data) gives null; so do bytes that are not an image.
	 */
	public static Bitmap decodeBitmap(byte[] data) {
		if (data == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Null when the file is missing or not an image.
	 */
	public static Bitmap decodeFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static Bitmap decodeResource(int resId) {
		return BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), resId);
	}

	/**
	 * Turns the bitmap clockwise by degrees; negative values turn it anticlockwise.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The rotation recorded in the photo's EXIF orientation: 0, 90, 180 or 270. A file without
	 * EXIF data gives 0.
	 */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Shows defaultRes (0 keeps the current image) and then the image at url, loaded through
	 * NetworkHelper with its file cache. If the view is asked for another url meanwhile, the
	 * late image is dropped.
	 */
	public static void displayImage(final String url, final ImageView imageView, int defaultRes) {
		if (defaultRes != 0) {
			imageView.setImageResource(defaultRes);
		}
		imageView.setTag(url);
		NetworkHelper.getInstance().loadBitmap(url, true, 0, new BitmapCallback() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, String loadedUrl) {
				if (bitmap != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	}
}
