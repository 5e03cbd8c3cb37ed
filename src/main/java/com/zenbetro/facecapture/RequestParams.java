/*
 * Collects request parameters and serializes them as a form-encoded byte array. Values are stored
 * in a HashMap, so toBytes emits pairs in no fixed order, and each pair, list elements included,
 * is followed by '&'.
 */
package com.zenbetro.facecapture;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestParams implements Serializable {
	HashMap<String, Object> params = new HashMap<String, Object>();
	private boolean encoded; // when set, string values go through StringCodec instead of URL encoding

	public void put(String key, int value) {
		params.put(key, value);
	}

	public void put(String key, String value) {
		// A null string is stored as empty, so toBytes writes the key followed by '=' with no
		// value.
		if (value == null) {
			params.put(key, "");
		} else {
			params.put(key, value);
		}
	}

	public void putList(String key, ArrayList datas) {
		params.put(key, datas);
	}

	public byte[] toBytes() {
		return toBytes("UTF-8");
	}

	/**
	 * Example with the entries a="x y" and n=3: the output is a=x+y&n=3& in UTF-8, with the two
	 * pairs in map order. Any exception, such as an unsupported encoding name, yields an empty
	 * array.
	 */
	public byte[] toBytes(String encode) {
		Map.Entry<String, Object> entry;
		byte[] buf = null;
		try {
			Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
			StringBuffer sb = new StringBuffer();
			while (it.hasNext()) {
				entry = it.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				String v = "";
				// In encoded mode the key is written as is, not URL-encoded, and only String
				// values are treated differently; numbers and lists still take the branches below.
				if (encoded && value instanceof String) {
					v = StringCodec.encodeText(value == null ? "" : (String) value);
					sb.append(key);
					sb.append("=");
					sb.append(v);
				}else if (value instanceof String) {
					v = (value == null ? "" : (String) value);
					sb.append(URLEncoder.encode(key, encode));
					sb.append("=");
					sb.append(URLEncoder.encode(v, encode));
				} else if (value instanceof Integer) {
					sb.append(URLEncoder.encode(key, encode));
					sb.append("=");
					sb.append(value);
				} else if (value instanceof Long) {
					sb.append(URLEncoder.encode(key, encode));
					sb.append("=");
					sb.append(value);
				} else if (value instanceof ArrayList) {
					ArrayList<String> list = (ArrayList<String>) value;
					for (int i = 0; i < list.size(); i++) {
						v = (String) list.get(i);
						sb.append(URLEncoder.encode(key, encode));
						sb.append("=");
						sb.append(URLEncoder.encode(v, encode));
						sb.append("&");
					}
					continue;
				} else {
					continue;
				}
				sb.append("&");
			}
			String s = sb.toString();
			buf = s.getBytes(encode);
		} catch (Exception e) {
			e.printStackTrace();
			buf = new byte[0];
		}
		return buf;
	}

	public boolean isEncoded() {
		return encoded;
	}
}
