/*
 * An operation plug-in that empties the whole CacheableObjectManager cache after an operation's
 * transaction. This is skipped depending on the ignore_cache_plugin variable and this thread's
 * import flag. beginImporting and endImporting mark an import on the current thread, and
 * endImporting always clears the cache once at the end.
 */
package kd.bos.open.v3.core.model.cache;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.isc.util.dt.D;

public class CacheableObjectSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// The thread-local flag is null on threads that never called beginImporting.
		if (!shouldIgnoreCachePlugin() && !D.x(isImporting.get())) {
			CacheableObjectManager.clearCache();
		}
	}

	/*
	 * 操作变量 ignore_cache_plugin 为真时跳过缓存清理
	 */
	private boolean shouldIgnoreCachePlugin() {
		return operateOption != null && D.x(operateOption.getVariables().get("ignore_cache_plugin"));
	}

	public static void beginImporting() {
		isImporting.set(Boolean.TRUE);
	}

	/**
	 * Must run on the same thread as beginImporting, because the flag is held per thread.
	 */
	public static void endImporting() {
		isImporting.set(Boolean.FALSE);
		CacheableObjectManager.clearCache();
	}

	private static final ThreadLocal<Boolean> isImporting = new ThreadLocal<>();
}
