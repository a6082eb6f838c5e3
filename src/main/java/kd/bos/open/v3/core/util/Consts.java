/*
 * Resource project name that this module passes to ResManager.loadKDString for its messages.
 */
package kd.bos.open.v3.core.util;

public interface Consts {

    String BOS_OPEN_V3_CORE = "bos-open-v3-core";

}
