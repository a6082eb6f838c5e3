/*
 * Stand-in for the host platform: a hook that the host's start calls once when the application
 * starts.
 */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {

    void start();
}
