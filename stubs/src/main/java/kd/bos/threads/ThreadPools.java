/*
 * Stand-in for the host platform: shared thread pool. executeOnce runs a task one time on a pool
 * thread (daemon), named by the given name while it runs and with the caller's request context.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.thread.ThreadLifeCycleManager;

public class ThreadPools {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "thread-pools");
        thread.setDaemon(true);
        return thread;
    });

    public static Future<?> executeOnce(String name, Runnable task) {
        Runnable wrapped = ThreadLifeCycleManager.wrapRunnable(task);
        return POOL.submit(() -> {
            Thread thread = Thread.currentThread();
            String oldName = thread.getName();
            thread.setName(name);
            try {
                wrapped.run();
            } finally {
                thread.setName(oldName);
            }
        });
    }
}
