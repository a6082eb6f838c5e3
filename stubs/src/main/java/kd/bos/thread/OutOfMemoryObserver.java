/*
 * Stand-in for the host platform: looks at a caught throwable and reports to the error log when
 * it is, or was caused by, an OutOfMemoryError. Nothing else is done.
 */
package kd.bos.thread;

public class OutOfMemoryObserver {

    private static final System.Logger LOGGER = System.getLogger(OutOfMemoryObserver.class.getName());

    public static void onThrowable(Throwable t) {
        for (Throwable cur = t; cur != null; cur = cur.getCause() == cur ? null : cur.getCause()) {
            if (cur instanceof OutOfMemoryError) {
                LOGGER.log(System.Logger.Level.ERROR, "out of memory", cur);
                return;
            }
        }
    }
}
