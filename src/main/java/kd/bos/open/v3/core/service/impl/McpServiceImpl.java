/*
 * Reads MCP server configurations from the open_mcp_server entity. findList returns the id, number
 * and name of every enabled record. find and findById load a full record and turn it into a map
 * through McpServer.
 */
package kd.bos.open.v3.core.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.mcp.McpServer;
import kd.bos.open.v3.core.service.McpService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class McpServiceImpl implements McpService {

    private static final String OPEN_MCP_SERVER = "open_mcp_server";

    @Override
    public List<Map<String, Object>> findList() {
        ORM orm = ORM.create();
        List<Map<String, Object>> list = new ArrayList<>();
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Try-with-resources closes the data set even if reading a row fails.
        try (DataSet dataSet = orm.queryDataSet(OPEN_MCP_SERVER, OPEN_MCP_SERVER, "id,number,name", new QFilter[]{qFilter})) {
            for (Row row : dataSet) {
                Map<String, Object> item = new HashMap<>();
                item.put("id", row.get("id"));
                item.put("number", row.get("number"));
                item.put("name", row.get("name"));
                list.add(item);
            }
        }
        return list;
    }

    @Override
    public Map<String, Object> find(String serverName) {
        QFilter qFilter = new QFilter("number", "=", serverName);
        qFilter.and("enable", "=", "1");
        QFilter[] qFilters = new QFilter[]{qFilter};
        // Only enabled records with the given number count.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(OPEN_MCP_SERVER, qFilters, null, 2);
        int size = pks.size();
        // No match gives null rather than an error; more than one match raises a bad-request
        // RestApiException that names the number.
        if (size == 1) {
            DynamicObject cfg = BusinessDataServiceHelper.loadSingle(pks.get(0), OPEN_MCP_SERVER);
            return new McpServer(cfg).toMap();
        } else if (size == 0) {
            return null;
        } else {
            String msg = ResManager.loadKDString("根据编码%1$s找到了多个MCP服务配置，请检查。", "McpServiceImpl_1", "bos-open-v3-core");
            throw new RestApiException(String.format(msg, serverName), HttpStatusCode.BAD_REQUEST);
        }
    }

    @Override
    public Map<String, Object> findById(long id) {
        // Unlike find, this does not check the enable flag.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, OPEN_MCP_SERVER);
        return new McpServer(cfg).toMap();
    }
}
