/* Stand-in for the host platform: the scenes that may open a read/write splitting context. */
package kd.bos.db.splittingread;

public enum RWScenes {
    openapi
}
