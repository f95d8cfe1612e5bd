/*
 * Holds one shared executor for background tasks, created on demand by execute and discarded by
 * shutdown, so a later execute builds a fresh pool. Both methods are synchronized on the class.
 */
package com.nortetec.uploadlog.executor;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

	private static ThreadPoolExecutor executor;


	/**
	 * 确保线程池被初始化
	 */
	private static void ensurePool() {
		if (executor == null) {
			// With an unbounded queue the pool stays at two threads; extra tasks wait in the
			// queue.
			executor = new ThreadPoolExecutor(2, 5, 1, TimeUnit.MINUTES, new LinkedBlockingDeque<Runnable>());
		}
	}

	/**
	 * 执行任务
	 */
	public static synchronized void execute(Runnable command){

		ensurePool();

		if (executor != null) {
			executor.execute(command);
		}
	}

	/**
	 * 释放线程池
	 */
	public static synchronized void shutdown() {
				if (executor != null) {
					// Queued tasks still finish, but no new ones are accepted.
					executor.shutdown();
					executor = null;
				}
	}
}
