/*
 * Keeps one lazily created static thread pool for all callers. execute builds it on demand.
 * shutdown stops it and clears the reference, so the next execute creates a new pool.
 */
package com.nortetec.uploadlog.thread;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private static ThreadPoolExecutor pool;

    private static void initPool(){
        if(pool == null){
            // Because the LinkedBlockingDeque is unbounded, extra tasks queue behind the two core
            // threads instead of starting up to five threads.
            pool = new ThreadPoolExecutor(
                    2, //2个核心线程
                    5,//最大线程数，非核心线程空闲 1 minutes 后回收
                    1,
                    TimeUnit.MINUTES,
                    new LinkedBlockingDeque<Runnable>()
            );
        }
    }

    public static void execute(Runnable runnable){
       initPool();
        if (pool != null)
            pool.execute(runnable);
    }

    public static void shutdown(){
        if(pool!=null){
            pool.shutdown();
            // Tasks already queued still run after shutdown. Clearing the reference lets execute
            // start again.
            pool = null;
        }
    }
}
