/*
 * Stand-in for the host platform: base class of operation plug-ins, the classes an entity's
 * metadata names per operation. OperationServiceHelper makes one per run, hands it the
 * operation's options and calls it after the operation's transaction.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    protected OperateOption operateOption;

    public void setOperateOption(OperateOption operateOption) {
        this.operateOption = operateOption;
    }

    /** Called after the operation's transaction has committed; does nothing unless overridden. */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
