/*
 * Stand-in for the host platform: the open API platform's queue manager. startService is a plain
 * no-op, as there is no queue to start here.
 */
package kd.bos.openapi.common.spi;

public class OpenQueueMgrService {

    /** No-op: no queue here. */
    public void startService() {
    }
}
