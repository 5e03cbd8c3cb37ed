package com.zenbetro.facecapture;

/**
 * Download lifecycle events: onTotalSize gives the total and onProgress the position; onComplete
 * gives the saved path, onError the reason of a failure.
 */
public interface DownloadListener {
	public void onStart();

	public void onComplete(String result);

	public void onProgress(long pos);

	public void onFileName(String fileName);

	public void onTotalSize(long size);

	public void onCancelled();

	public void onError(String error);
}
