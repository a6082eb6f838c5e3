/*
 * Stand-in for the host platform: read/write splitting. There is one database, so reads are not
 * sent elsewhere; the class only keeps the scope that create opens on the current thread.
 */
package kd.bos.db.splittingread;

public class RW {

    private static final ThreadLocal<RWContext> CURRENT = new ThreadLocal<>();

    public boolean hasExist() {
        return CURRENT.get() != null;
    }

    public RWContext create(RWScenes scene, String entity) {
        RWContext context = new RWContext();
        CURRENT.set(context);
        return context;
    }

    static void end(RWContext context) {
        if (CURRENT.get() == context) {
            CURRENT.remove();
        }
    }
}
