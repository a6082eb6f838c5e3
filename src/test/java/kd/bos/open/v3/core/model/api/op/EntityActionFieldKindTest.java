/*
 * Flex, attachment and material fields of entity_action_bill, created through both paths and read back by
 * query_one: the flex record checked in its value table, the attachment copied into bd_attachment
 * from a panel or an integration attachment (and removed when an update drops it), and the
 * material found and read through its master data. One attachment given as a map is bound too, and
 * material conditions that name no field of it find no material.
 */
package kd.bos.open.v3.core.model.api.op;

import static kd.bos.open.v3.core.model.api.op.EntityActionFixture.*;
import static kd.bos.open.v3.common.http.HttpStatusCode.INTERNAL_SERVER_ERROR;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

@SuppressWarnings("unchecked")
class EntityActionFieldKindTest {

    @BeforeAll
    static void boot() throws Exception {
        EntityActionFixture.boot();
        HostServer.loadData("{\"entity_action_flex\": [{\"id\": 780001, \"value\": \"red\", \"org\": {\"id\": 700002}}],"
                + "\"entity_action_material\": [{\"id\": 780011, \"number\": \"EAM1\", \"name\": \"Pen\"}],"
                + "\"entity_action_matinfo\": [{\"id\": 780021, \"number\": \"EAM1\", \"masterid\": {\"id\": 780011}}],"
                + "\"bos_attachment\": [{\"id\": 780031, \"fattachmentname\": \"a.txt\", \"ffileid\": \"/ea/a.txt\"},"
                + " {\"id\": 780033, \"fattachmentname\": \"c.txt\", \"ffileid\": \"/ea/c.txt\"}],"
                + "\"isc_attachment_temp\": [{\"id\": 780032, \"name\": \"b.txt\", \"url\": \"/ea/b.txt\"}]}");
    }

    /**
     * Builds one response field row: pid 0 puts the field at the top level, another pid nests it
     * under the row with that id, and the full name is the dotted path read from the bill.
     */
    private static Map<String, Object> resp(long id, long pid, String name, String fullName, String type) {
        return map("id", id, "pid", pid, "resp_body_name", name, "resp_body_full_name", fullName, "resp_body_type", type);
    }

    @Test
    void flexAttachmentAndMaterialAreStoredAndReadBack() {
        // The query_one API takes its single filter value from the path variable id, so each bill
        // created below is read back by its own id; material's number and name hang under row 2.
        QueryOneApi query = (QueryOneApi) api("query_one", false, "open_rest_filter_entry",
                list(map("filter_column", "id", "filter_compare", "=", "filter_var", "id")), "open_rest_resp_body",
                list(resp(1, 0, "flex", "flex", "object"), resp(2, 0, "material", "material", "object"),
                        resp(3, 2, "number", "material.number", "string"), resp(4, 2, "name", "material.name", "object"),
                        resp(5, 0, "attachments", "attachments", "string")));
        // Holds the id of the first bill created, so the part update at the end can drop that
        // bill's attachment.
        Object first = null;
        // 780031 is a bos_attachment row and goes through the v2 save path; 780032 is an
        // isc_attachment_temp row, and because the flag equals att == 780032L it goes through the
        // operation plug-in path.
        for (long att : new long[]{780031L, 780032L}) {
            CreateOpApi create = (CreateOpApi) api("create_one", att == 780032L);
            // The material is given only by its master's number, EAM1; it resolves through the
            // matinfo row 780021, whose masterid is 780011.
            Object id = body(call(create, create::innerHandle, map(), map("number", "EA-FK", "org", map("id", 700001L),
                    "flex", map("id", 780001L), "material", map("masterid", map("number", "EAM1")),
                    "attachments", list(att))), "id");
            first = first == null ? id : first;
            Map<String, Object> bill = (Map<String, Object>) call(query, query::innerHandle, map("id", id), null).getBody();
            Map<String, Object> flex = (Map<String, Object>) bill.get("flex");
            Map<String, Object> material = (Map<String, Object>) bill.get("material");
            // The flex org reads EAORG2 because it comes from the flex record's org 700002, not
            // from the bill's org 700001. The material name prints as {zh_CN=Pen} because it is
            // read through the master and is multilingual. The last part loads bd_attachment under
            // the given attachment id, so the copy keeps that id and the source's name: a.txt from
            // fattachmentname, b.txt from the temp record's name.
            assertEquals("780001|red|EAORG2|EAM1|{zh_CN=Pen}|[" + att + "]|" + (att == 780031L ? "a.txt" : "b.txt"),
                    String.join("|", String.valueOf(flex.get("id")), (String) flex.get("value"),
                            (String) ((Map<String, Object>) flex.get("org")).get("number"), (String) material.get("number"),
                            String.valueOf(material.get("name")), String.valueOf(bill.get("attachments")),
                            BusinessDataServiceHelper.loadSingle(att, "bd_attachment").getString("name")));
        }
        PartUpdateApi part = (PartUpdateApi) api("part_update", false);
        // The update sends only 780032, so 780031 is left out of the first bill's attachments, and
        // its bd_attachment copy must then be gone.
        call(part, part::innerHandle, map("id", first), map("attachments", list(780032L)));
        assertFalse(QueryServiceHelper.exists("bd_attachment", 780031L));
    }

    @Test
    void oneAttachmentMapIsBoundAndNoMaterialIsFoundByUnknownFields() {
        CreateOpApi create = (CreateOpApi) api("create_one", true);
        // Here attachments is a single map rather than a list, and the bill is created with org
        // 700002.
        long id = body(call(create, create::innerHandle, map(), map("number", "EA-FK2", "org", map("id", 700002L),
                "material", map("masterid", map("number", "EAM1")), "attachments", map("id", 780033L))), "id");
        DynamicObject bill = load(id);
        // The material's primary key is the matinfo id 780021, not the master id 780011 that the
        // condition went through.
        assertEquals("EAORG2|780021|c.txt", String.join("|", bill.getString("org.number"),
                String.valueOf(bill.getDynamicObject("material").getPkValue()),
                BusinessDataServiceHelper.loadSingle(780033L, "bd_attachment").getString("name")));
        // The condition names code, which is no field of the master, so no material matches; the
        // create is refused with 500, not 400.
        assertEquals(INTERNAL_SERVER_ERROR, refused(() -> call(create, create::innerHandle, map(),
                map("number", "EA-FK3", "material", map("masterid", map("code", "EAM1"))))));
    }
}
