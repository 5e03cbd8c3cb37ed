/*
 * encodeText and decodeText undo each other. Encoding failure gives "", while decoding failure
 * gives back the input unchanged.
 */
package com.zenbetro.facecapture;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The text encoding of requests sent with "UseZip: true": UTF-8, gzip, then URL-safe Base64.
 */
public class StringCodec {

	public static String encodeText(String text) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(text.getBytes("UTF-8"));
			gz.close();
			return Base64.encodeToString(bos.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	public static String decodeText(String text) {
		try {
			GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.URL_SAFE)));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = gz.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			return bos.toString("UTF-8");
		} catch (Exception e) {
			// Text that is not valid Base64 gzip, such as a plain reply, passes through as it was.
			return text;
		}
	}
}
