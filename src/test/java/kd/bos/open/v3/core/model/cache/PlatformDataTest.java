/*
 * The platform data that the engine stands on: ORM and QueryServiceHelper filter stored APIs on
 * header, base-data and entry fields; raw SQL reads the rows the ORM wrote; saving open_rest_api
 * through OperationServiceHelper runs CacheableObjectSaveOp, which refreshes cached APIs and routes
 * unless the option ignore_cache_plugin says otherwise.
 */
package kd.bos.open.v3.core.model.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostServer;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.core.engine.RouteRegistry;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PlatformDataTest {

    private static final QFilter MINE = new QFilter("id", "in", List.of(302001L, 302002L, 302003L));

    @BeforeAll
    static void save() throws Exception {
        HostServer.boot();
        HostServer.loadData("""
            {"bos_devportal_bizapp": [{"id": "app34", "number": "app34", "name": "app34"}],
             "open_rest_api": [
              {"id": 302001, "number": "pd34_a", "app": {"id": "app34"}, "type": "udf_script", "method": "GET",
               "resource_path": "/pd/a/{code}", "udf_script_tag": "1",
               "open_rest_req_paths": [{"req_path_name": "code", "req_path_type": "string"}]},
              {"id": 302002, "number": "pd34_b", "app": {"id": "app34"}, "type": "udf_script", "method": "GET",
               "resource_path": "/pd/b", "udf_script_tag": "1"},
              {"id": 302003, "number": "pd34_c", "type": "udf_script", "method": "GET", "enable": "0",
               "resource_path": "/pd/c", "udf_script_tag": "1"}]}""");
        RouteRegistry.clearHandlers();
    }

    @Test
    void queriesFilterOnHeaderBaseDataAndEntryFields() {
        QFilter[] byApp = {MINE, new QFilter("app.number", "=", "app34")};
        try (DataSet rows = ORM.create().queryDataSet("t", "open_rest_api", "id,number,app.number", byApp, "number desc", 0, -1)) {
            List<String> found = new ArrayList<>();
            for (Row row : rows) {
                found.add(row.getString("number") + "@" + row.getString("app.number"));
            }
            assertEquals(List.of("pd34_b@app34", "pd34_a@app34"), found);
        }
        QFilter[] byEntry = {MINE, new QFilter("open_rest_req_paths.req_path_name", "=", "code")};
        DynamicObject row = QueryServiceHelper.queryOne("open_rest_api", "id,open_rest_req_paths.req_path_name", byEntry);
        assertEquals(302001L, row.getLong("id"));
        assertEquals("code", row.getString("open_rest_req_paths.req_path_name"));
        assertEquals(2, QueryServiceHelper.query("open_rest_api", "id", new QFilter[]{MINE, new QFilter("enable", "=", "1")}).size());
        assertEquals(1, ORM.create().query("open_rest_api", "id", new QFilter[]{MINE, new QFilter("number", "=", "pd34_c")}).size());
    }

    @Test
    void rawSqlSeesTheRowsTheOrmWrote() {
        String sql = "select h.fnumber, h.fapp, e.freq_path_name from t_open_rest_api h"
                + " join t_open_rest_req_paths e on e.fid = h.fid where h.fid = ?";
        try (DataSet rows = DB.queryDataSet("t", DBRoute.basedata, sql, new Object[]{302001L})) {
            Row row = rows.next();
            assertEquals("pd34_a|app34|code", row.getString("fnumber") + "|" + row.getString("fapp") + "|" + row.getString("freq_path_name"));
        }
    }

    @Test
    void operationSaveRunsCacheableObjectSaveOp() {
        AbstractRestApi cached = RestApiUtil.get(302002L);
        RouteRegistry.findHandlerMapping("/app34/pd/b", HttpMethod.GET);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(302002L, "open_rest_api");
        obj.set("resource_path", "/pd/moved");
        OperateOption ignore = OperateOption.create();
        ignore.setVariableValue("ignore_cache_plugin", "true");
        assertTrue(OperationServiceHelper.executeOperate("save", "open_rest_api", new DynamicObject[]{obj}, ignore).isSuccess());
        assertSame(cached, RestApiUtil.get(302002L));

        assertTrue(OperationServiceHelper.executeOperate("save", "open_rest_api", new DynamicObject[]{obj}, OperateOption.create()).isSuccess());
        AbstractRestApi reloaded = RestApiUtil.get(302002L);
        assertNotSame(cached, reloaded);
        assertEquals("/pd/moved", reloaded.getCfg().getString("resource_path"));
        assertEquals(302002L, RouteRegistry.findHandlerMapping("/app34/pd/moved", HttpMethod.GET).getRestApi().getResourcePk());
        assertThrows(RestApiException.class, () -> RouteRegistry.findHandlerMapping("/app34/pd/b", HttpMethod.GET));
    }
}
