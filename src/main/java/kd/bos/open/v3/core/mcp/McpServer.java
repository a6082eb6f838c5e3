/*
 * Turns one MCP server configuration record into a fixed description. The number, name and remark
 * are copied from the record. An OpenAPI document is generated from the REST API ids listed in its
 * open_mcp_tools entries and converted into a plain nested map. toMap exposes the four values in a
 * fixed key order.
 */
package kd.bos.open.v3.core.mcp;

import com.fasterxml.jackson.core.type.TypeReference;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.open.v3.core.swagger.OpenAPIBuilder;

public class McpServer {

    private String number;
    private String name;
    private String desc;
    private Map<String, Object> doc;

    public McpServer(DynamicObject cfg) {
        this.number = cfg.getString("number");
        this.name = cfg.getString("name");
        this.desc = cfg.getString("remark");
        // Only the top-level document map is wrapped as unmodifiable; nested maps and lists inside
        // it are not wrapped.
        this.doc = Collections.unmodifiableMap(initOpenApi(cfg));
    }

    private Map<String, Object> initOpenApi(DynamicObject cfg) {
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("open_mcp_tools");
        List<Long> ids = new ArrayList<>(entries.size());
        // Each tool entry contributes its rest_api_id in entry order, and the ids are passed to
        // addPathItems as one array.
        for (DynamicObject entry : entries) {
            ids.add(entry.getLong("rest_api_id"));
        }
        OpenAPI openApi = OpenAPIBuilder.build(OpenAPIBuilder.GroupType.group)
                .servers()
                .components()
                .addPathItems(ids.toArray(new Long[0]))
                .builder();
        // The document title comes from number and its description from name, not from remark. The
        // version is always "1.0.0".
        openApi.info(new Info().title(number).description(name).version("1.0.0"));
        // Json.mapper().convertValue turns the OpenAPI model into nested maps and lists that
        // follow its JSON form.
        return Json.mapper().convertValue(openApi, new TypeReference<Map<String, Object>>() {
        });
    }

    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the keys in the order number, name, desc, doc.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("number", number);
        map.put("name", name);
        map.put("desc", desc);
        map.put("doc", doc);
        return map;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public Map<String, Object> getDoc() {
        return doc;
    }
}
