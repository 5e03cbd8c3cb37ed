package com.zenbetro.facecapture;

/**
 * Start and progress events, each tagged with a where label; then the file's name and size, or
 * the error.
 */
public interface TaskListener {
	public void onStart(String where);
	public void onProgress(String where,long progress);
	public void onFileInfo(String fileName, long totalSize);
	public void onError(String message);
}
