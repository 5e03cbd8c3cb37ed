/*
 * Runs submitted Runnables on one shared cached thread pool, created on the first getInstance
 * call; idle threads are reused and new ones are started when none is free.
 */
package com.zenbetro.facecapture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
	private ExecutorService executor;
	private static TaskExecutor instance = null;

	private TaskExecutor() {
		executor = Executors.newCachedThreadPool();
	}

	public static TaskExecutor getInstance() {
		if (instance == null) {
			instance = new TaskExecutor();
		}
		return instance;
	}

	public void execute(Runnable command) {
		executor.execute(command);
	}
}
