/*
 * Stand-in for the host platform: generates unique long ids. Ids rise strictly and start from the
 * current time in milliseconds shifted left by 12 bits, so ids stay unique across restarts as
 * long as fewer than 4096 are made per millisecond on average.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    private final AtomicLong last = new AtomicLong();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        long floor = System.currentTimeMillis() << 12;
        return last.updateAndGet(prev -> Math.max(prev + 1, floor));
    }
}
