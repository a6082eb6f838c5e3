/*
 * Stand-in for the host platform: static shortcuts to new unique ids from IDService, as a long or
 * as its decimal string.
 */
package kd.bos.id;

public class ID {

    public static long genLongId() {
        return IDService.get().genLongId();
    }

    public static String genStringId() {
        return String.valueOf(IDService.get().genLongId());
    }
}
