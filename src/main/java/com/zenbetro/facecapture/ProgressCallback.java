/*
 * Adds a byte-count progress event to the ResultCallback events.
 */
package com.zenbetro.facecapture;

public interface ProgressCallback extends ResultCallback{
	public void onProgress(long progress);
}
