/* Stand-in for the host platform: a read/write splitting scope on this thread; closing it ends the scope. */
package kd.bos.db.splittingread;

public class RWContext implements AutoCloseable {

    RWContext() {
    }

    @Override
    public void close() {
        RW.end(this);
    }
}
