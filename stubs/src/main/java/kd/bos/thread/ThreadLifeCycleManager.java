/*
 * Stand-in for the host platform: wraps a task so that it runs with the request context of the
 * thread that wrapped it, and puts the running thread's own context back afterwards.
 */
package kd.bos.thread;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;

public class ThreadLifeCycleManager {

    public static Runnable wrapRunnable(Runnable task) {
        RequestContext captured = RequestContext.get();
        return () -> {
            RequestContext previous = RequestContext.get();
            RequestContextCreator.restoreForMQ(captured);
            try {
                task.run();
            } finally {
                RequestContextCreator.restoreForMQ(previous);
            }
        };
    }
}
