/*
 * Shared thread pool for background work, sized from the CPU count. Tasks submitted through
 * execute wait in a bounded queue and run on threads named "thread:N".
 */
package com.elrevia.ppa.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolUtils {
    
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    /**
     * With 4 CPUs the pool keeps 5 core threads and can grow to 9.
     */
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Threads beyond the core count start only once 128 tasks are queued. When all max threads are
     * busy and the queue is full, execute throws RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(128);
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            60,
            TimeUnit.SECONDS,
            taskQueue,
            new ThreadFactory() {
                private final AtomicInteger counter = new AtomicInteger();
                
                @Override
                public Thread newThread(Runnable r) {
                    // Names run "thread:0", "thread:1" and so on, numbered by creation order.
                    return new Thread(r, "thread:" + counter.getAndIncrement());
                }
            });
    
    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
