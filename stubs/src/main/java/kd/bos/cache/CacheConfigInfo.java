/*
 * Stand-in for the host platform: settings of a local memory cache. timeout is how long an entry
 * lives after it is put, in milliseconds (0 or less: no expiry); maxMemSize is the most entries
 * the cache holds before it drops the least recently used (0 or less: no limit).
 */
package kd.bos.cache;

public class CacheConfigInfo {

    private int timeout;
    private int maxMemSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
