/*
 * Declares a test call that raises an open API error built from its arguments.
 */
package kd.bos.open.v3.core.service;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public interface RestApiDemoService {
    Object testV3Ex(int httpStatusCode, String message, String businessErrorCode);
}
