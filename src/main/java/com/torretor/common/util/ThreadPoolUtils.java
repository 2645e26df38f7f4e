/*
 * Runs tasks on one shared fixed pool of eight threads, created on the first execute call; the
 * synchronized check stops concurrent first calls from creating two pools.
 */
package com.torretor.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池指定。
 */

public class ThreadPoolUtils {
	private static ExecutorService threadPool;
	private static final int MAX_THREAD_SIZE = 8;

	private static synchronized void createThreadPoolIfNeed() {
		if (threadPool == null) {
			threadPool = Executors.newFixedThreadPool(MAX_THREAD_SIZE);
		}
	}

	public static void execute(Runnable runnable) {
		createThreadPoolIfNeed();
		threadPool.execute(runnable);
	}
}
