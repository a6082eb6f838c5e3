/*
 * Keeps a per-thread debug flag and a size-capped log buffer for one request. setDebugging starts
 * a fresh buffer, log appends while the flag is on, getDebugLogs reads the buffer back, and clear
 * drops both so a reused thread starts clean.
 */
package kd.bos.open.v3.core.service.debug;

import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.core.util.ContextUtil;

public class DebugContext {
    private static final ThreadLocal<Boolean> isDebugging = new ThreadLocal<>();
    private static final ThreadLocal<StringBuilder> debugLogs = new ThreadLocal<>();

    public static void setDebugging(boolean debugFlag){
        isDebugging.set(debugFlag);
        debugLogs.set(new StringBuilder());
    }

    public static boolean isDebugging(){
        Boolean b = isDebugging.get();
        return b != null && b;
    }

    public static void log(String log){
        if (isDebugging()) {
            StringBuilder logs = debugLogs.get();
            int maxLogLength = getMaxLogLength();
            // With the default cap of 1000: at length 990, a 30-character message adds its first
            // 10 characters plus the separator, giving 1003; later messages are dropped because
            // the length is no longer below the cap.
            if (logs.length() < maxLogLength) {
                // 只append剩余空间能容纳的部分
                int remainingSpace = maxLogLength - logs.length();
                logs.append(log, 0, Math.min(log.length(), remainingSpace));
                logs.append(";\r\n");
            }
        }
    }

    private static int getMaxLogLength(){
        // Read on every log call; without the tenant property the cap is 1000.
        String property = ContextUtil.getTenantProperty("open_max_debug_log_length");
        return property == null ? 1000 : D.i(property);
    }

    public static String getDebugLogs(){
        if (isDebugging()) {
            return debugLogs.get().toString();
        }
        return null;
    }

    public static void clear(){
        isDebugging.remove();
        debugLogs.remove();
    }
}
