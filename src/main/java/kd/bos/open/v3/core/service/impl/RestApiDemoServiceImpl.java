/*
 * Always throws a RestApiException built from the given message, the HTTP status looked up from
 * the code, and the business error code, so callers can see how errors come back.
 */
package kd.bos.open.v3.core.service.impl;

import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.service.RestApiDemoService;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class RestApiDemoServiceImpl implements RestApiDemoService {
	@Override
	public Object testV3Ex(int httpStatusCode, String message, String businessErrorCode) {
		throw new RestApiException(message, HttpStatusCode.get(httpStatusCode), businessErrorCode);
	}
}
