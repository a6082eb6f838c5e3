/*
 * Looks up MCP server configuration maps as a list, by number, or by id.
 */
package kd.bos.open.v3.core.service;

import java.util.List;
import java.util.Map;

public interface McpService {

    List<Map<String, Object>> findList();

    Map<String, Object> find(String serverName);

    Map<String, Object> findById(long id);
}
