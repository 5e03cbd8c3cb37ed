package com.zenbetro.facecapture;

/**
 * Start and progress events, each tagged with a where label.
 */
public interface TaskListener {
	public void onStart(String where);
	public void onProgress(String where,long progress);
}
