/*
 * Lazily created singleton holding two executors: a UI pool of two threads that can be raised to
 * four, and a single-thread background pool that therefore runs tasks one at a time in submit
 * order. Both queues are unbounded, so execute never rejects a task for lack of capacity. Idle
 * threads, core ones included, exit after one minute and are recreated on the next task.
 */
package com.yd.elvetia.gameboxlib.impl.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Background pools of the SDK. Neither runs on the main thread: callbacks of the tasks arrive on a
 * pool thread.
 * ui: requests the user waits for (apply, release, game lookup); several at once.
 * bkg: queue work, one task at a time in the order added.
 */
public class DxOptThreadPool {
    private static final int UI_POOL_SIZE = 2;
    private static final int UI_POOL_LARGE_SIZE = 4;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile DxOptThreadPool sInstance;

    private ThreadPoolExecutor mUiPool;
    private ThreadPoolExecutor mBkgPool;

    private DxOptThreadPool() {
        // 空闲1分钟后回收线程
        mUiPool = new ThreadPoolExecutor(UI_POOL_SIZE, UI_POOL_SIZE, 1, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>());
        mUiPool.allowCoreThreadTimeOut(true);
        mBkgPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>());
        mBkgPool.allowCoreThreadTimeOut(true);
    }

    public static DxOptThreadPool getInstance() {
        if (sInstance == null) {
            synchronized (DxOptThreadPool.class) {
                if (sInstance == null) {
                    sInstance = new DxOptThreadPool();
                }
            }
        }
        return sInstance;
    }

    public void addUiTask(Runnable task) {
        mUiPool.execute(task);
    }

    public void addBkgTask(Runnable task) {
        mBkgPool.execute(task);
    }

    /**
     * Called once the SDK is initialised. The maximum must grow before the core size.
     */
    public synchronized void enlargePoolSize() {
        // With an unbounded queue, threads above the core size are never started, so only the core
        // size change actually adds threads. The core size may not exceed the maximum, which is
        // why the maximum is raised first.
        mUiPool.setMaximumPoolSize(UI_POOL_LARGE_SIZE);
        mUiPool.setCorePoolSize(UI_POOL_LARGE_SIZE);
    }
}
