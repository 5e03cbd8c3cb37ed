package com.zenbetro.facecapture;

/**
 * Request outcome callback; onError carries a message and a numeric code.
 */
public interface ResultCallback {

	public void onError(String msg, int errorCode);

	public void onSuccess(String input);

	public void onFinish(String input);

}
