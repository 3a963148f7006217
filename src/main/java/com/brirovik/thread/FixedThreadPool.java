/*
 * Holds one executor of five worker threads for the whole process, created with the first
 * getInstance(). All callers submit work to the same pool, so at most five tasks run at once and
 * the rest wait in its queue.
 */
package com.brirovik.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 固定大小的线程池 (shared by image downloads) */
public class FixedThreadPool {
	private static FixedThreadPool instance;
	private ExecutorService fixedThreadPool = Executors.newFixedThreadPool(5);

	public static synchronized FixedThreadPool getInstance() {
		if (instance == null) {
			instance = new FixedThreadPool();
		}
		return instance;
	}

	public ExecutorService getFixedThreadPool() {
		return fixedThreadPool;
	}
}
