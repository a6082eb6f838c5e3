/*
 * Stand-in for the host platform: flow limits of the open API platform. Flow limits are a host
 * decision; this plain stand-in lets every call pass. syncDataToMc is a plain no-op, as there is no
 * configuration centre to send limit data to.
 */
package kd.bos.openapi.common.spi;

public class OpenApiLimitService {

    /** Passes: no flow limit applies. */
    public void checkFlowLimit(long apiId, String thirdAppId) {
    }

    /** No-op: no configuration centre here. */
    public void syncDataToMc() {
    }
}
