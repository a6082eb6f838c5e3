/*
 * Declares building OpenAPI description data for a group of APIs, from explicit ids or a type.
 */
package kd.bos.open.v3.core.service;

import java.util.List;
import java.util.Map;

public interface SwaggerService {
    Map<String, Object> getInfo(Object groupId, List<Long> ids, String type);
}
