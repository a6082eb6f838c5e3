/* Stand-in for the host platform: what an operation plug-in is told after the operation's transaction (the plug-ins here read nothing of it). */
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
