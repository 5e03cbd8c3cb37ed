package com.zenbetro.facecapture;

/**
 * Request outcome callback. A failed request calls onError with the message and a numeric code,
 * then onFinish with the message; a successful one calls onSuccess. onProgress reports the steps
 * of the request.
 */
public interface ResultCallback {

	default void onError(String msg, int errorCode) {
	}

	public void onSuccess(String response);

	public void onFinish(String message);

	default void onProgress(String message, int progress) {
	}

}
