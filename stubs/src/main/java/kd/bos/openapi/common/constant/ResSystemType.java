/*
 * Stand-in for the host platform: resource projects of the open API platform, whose type names
 * messages for ResManager.
 */
package kd.bos.openapi.common.constant;

public enum ResSystemType {
    BASE("bos-openapi-base");

    private final String type;

    ResSystemType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
