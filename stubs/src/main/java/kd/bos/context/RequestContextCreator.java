/*
 * Stand-in for the host platform: puts a given request context on the current thread
 * (restoreForMQ); null removes the thread's context.
 */
package kd.bos.context;

public class RequestContextCreator {

    public static void restoreForMQ(RequestContext rc) {
        RequestContext.setCurrent(rc);
    }
}
