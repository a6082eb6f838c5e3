/*
 * Stand-in for the host platform: a scheduled task. The scheduler (here the start's task route)
 * creates the task and calls execute with the current context and the job's parameters. The task
 * reports through feedbackProgress and feedbackCustomdata; the last progress, its text and the
 * last custom data are kept so the caller can report them. A stop is asked for with requestStop;
 * isStop then answers true, and stop ends the run by throwing KDException.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {

    private volatile int progress;

    private volatile String progressDesc;

    private volatile Map<String, Object> customData;

    private volatile boolean stopRequested;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** customData, when not null, replaces the kept custom data. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        this.progress = progress;
        this.progressDesc = desc;
        if (customData != null) {
            this.customData = customData;
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    public boolean isStop() {
        return stopRequested;
    }

    public void stop() {
        throw new KDException("The task was stopped: " + getClass().getName());
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    /** The plain scheduler has no message handler for a task. */
    public MessageHandler getMessageHandle() {
        return null;
    }

    /** The plain scheduler does not run a task again after a failure. */
    public boolean isSupportReSchedule() {
        return false;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressDesc() {
        return progressDesc;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
