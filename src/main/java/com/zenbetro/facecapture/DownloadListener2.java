package com.zenbetro.facecapture;

/**
 * Download lifecycle events: onFileSize gives the total and onProgress the position.
 */
public interface DownloadListener2 {
	public void onStart();

	public void onSuccess(String result);

	public void onProgress(long pos);

	public void onWarning(String warning);

	public void onFileSize(long size);

	public void onCancel();

	public void onFailure(String error);
}
