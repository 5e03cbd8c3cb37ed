package com.zenbetro.facecapture;

/**
 * File information events: the file's name and size, or the error.
 */
public interface TaskListener {
	public void onFileInfo(String fileName, long totalSize);
	public void onError(String message);
}
