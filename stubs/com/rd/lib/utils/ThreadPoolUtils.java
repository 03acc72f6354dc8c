// Stand-in for the RD SDK ThreadPoolUtils: execute runs short tasks on a small fixed pool,
// executeEx runs (possibly long) tasks on a cached pool.
package com.rd.lib.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolUtils {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), factory("rd-pool-"));
    private static final ExecutorService POOL_EX = Executors.newCachedThreadPool(factory("rd-pool-ex-"));

    private static ThreadFactory factory(final String prefix) {
        return new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    public static void execute(Runnable task) {
        POOL.execute(task);
    }

    public static void executeEx(Runnable task) {
        POOL_EX.execute(task);
    }
}
