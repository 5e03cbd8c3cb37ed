package com.zenbetro.facecapture;

import android.content.Context;

/**
 * A request bound to a context, with its connect and read time limits in milliseconds.
 */
public class BaseRequest {
	protected Context context;
	protected int connectTimeout;
	protected int readTimeout;

	public BaseRequest(Context context, int connectTimeout, int readTimeout) {
		this.context = context;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}
}
