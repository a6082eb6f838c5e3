/*
 * Entity-action APIs that change entity_action_bill records, through the host's v2 save service and through
 * the operation plug-in path: create, create entry rows, full and part update (one and batch),
 * delete (bills and entry rows, also by the SDK service) and the status updates (one and batch),
 * with their id and status rules and the refusals' statuses.
 */
package kd.bos.open.v3.core.model.api.op;

import static kd.bos.open.v3.core.model.api.op.EntityActionFixture.*;
import static kd.bos.open.v3.common.http.HttpStatusCode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.service.impl.RestApiSdkServiceImpl;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class EntityActionWriteApiTest {

    @BeforeAll
    static void boot() throws Exception {
        EntityActionFixture.boot();
    }

    private static boolean exists(Object id) {
        return QueryServiceHelper.exists(BILL, id);
    }

    @Test
    void createOneStoresEveryFieldKindInBothPaths() {
        long src = bill("EA-SRC", 1);
        for (boolean plugin : new boolean[]{false, true}) {
            CreateOpApi api = (CreateOpApi) api("create_one", plugin);
            // Values come in several forms: qty as a string, the date as text, org and ref by
            // number, src as the id of a stored bill, tags as two org ids, and the entry row's
            // eorg by id. Ref is a dynamic reference whose type is given by reftype.
            RestApiResponse<Object> response = call(api, api::innerHandle, map(), map("number", "EA-C",
                    "name", "Bill", "qty", "5", "amount", 2.5, "urgent", true, "bizdate", "2024-05-20 08:30:00",
                    "org", map("number", "EAORG2"), "tags", list(700001L, 700002L), "src", src,
                    "reftype", "bos_org", "ref", map("number", "EAORG1"),
                    "entries", list(map("item", "pen", "eorg", map("id", 700001), "subs", list(map("note", "blue"))))));
            assertEquals(CREATED, response.getStatus());
            DynamicObject s = load(body(response, "id"));
            DynamicObject row = s.getDynamicObjectCollection("entries").get(0);
            // Fields are read back in request order. Status A is what a newly created bill carries
            // here, 2 is the number of tags, and EAORG1 appears twice, once for ref and once for
            // the entry row's eorg.
            assertEquals("EA-C|Bill|5|2.5|true|2024-05-20|EAORG2|A|2|EA-SRC|EAORG1|EAORG1|blue", String.join("|",
                    s.getString("number"), s.getString("name"), s.getString("qty"),
                    ((BigDecimal) s.get("amount")).stripTrailingZeros().toPlainString(), s.getString("urgent"),
                    String.format("%tF", s.getDate("bizdate")), s.getString("org.number"), s.getString("billstatus"),
                    String.valueOf(s.getDynamicObjectCollection("tags").size()), s.getString("src.number"),
                    s.getString("ref.number"),
                    row.getString("eorg.number"), row.getDynamicObjectCollection("subs").get(0).getString("note")));
        }
    }

    @Test
    void createIdRules() {
        long stored = bill("EA-ID", 1);
        CreateOpApi one = (CreateOpApi) api("create_one", false);
        // Creating a bill with the id of a stored one is refused with 409.
        assertEquals(CONFLICT, refused(() -> call(one, one::innerHandle, map(), map("id", stored))));
        CreateOpApi batch = (CreateOpApi) api("create_batch", true);
        // A batch where one row gives an id and another does not is refused with 400, and so is a
        // batch with the same id twice.
        assertEquals(BAD_REQUEST, refused(() -> call(batch, batch::innerHandle, map(),
                list(map("id", 700901L), map("number", "no id")))));
        assertEquals(BAD_REQUEST, refused(() -> call(batch, batch::innerHandle, map(),
                list(map("id", 700902L), map("id", 700902L)))));
        long given = EntityActionFixture.id();
        // A fresh id from the fixture counter is accepted and answered as a list holding only that
        // id.
        assertEquals(List.of(given), body(call(batch, batch::innerHandle, map(), list(map("id", given))), "id"));
        assertTrue(exists(given));
    }

    @Test
    void batchCreateIsAllOrNothingWhenStrictAndPerRowOtherwise() {
        CreateOpApi strict = (CreateOpApi) api("create_batch", false);
        // The second row's org number NONE resolves to no org, so the strict batch fails with 500,
        // and the next check shows the valid first row was not stored either.
        assertEquals(INTERNAL_SERVER_ERROR, refused(() -> call(strict, strict::innerHandle, map(),
                list(map("number", "EA-S1"), map("org", map("number", "NONE"))))));
        assertFalse(QueryServiceHelper.exists(BILL, new QFilter[]{new QFilter("number", "=", "EA-S1")}));
        // strictvalidation false makes the batch save row by row; the extra replaces the default
        // op parameters.
        CreateOpApi loose = (CreateOpApi) api("create_batch", false, "open_rest_op_parameters",
                list(map("op_param_name", "strictvalidation", "op_param_value", "false")));
        RestApiResponse<Object> response = call(loose, loose::innerHandle, map(),
                list(map("number", "EA-L1"), map("org", map("number", "NONE"))));
        // A partly successful batch answers 207, with one billStatus per row in request order: the
        // stored first row is true and the refused second row is false.
        assertEquals(MULTI_STATUS, response.getStatus());
        List<Map<String, Object>> rows = ((OpenApiV3SaveResult) response.getBody()).getData();
        assertEquals(List.of(true, false), List.of(rows.get(0).get("billStatus"), rows.get(1).get("billStatus")));
        assertTrue(exists(rows.get(0).get("id")));
        assertFalse(exists(rows.get(1).get("id")));
    }

    @Test
    void createEntryAddsRowsInBothPathsAndNeedsTheBill() {
        for (boolean plugin : new boolean[]{false, true}) {
            long id = bill("EA-CE", 1, "old");
            CreateEntryOpApi api = (CreateEntryOpApi) api("create_batch_entry", plugin);
            // The bill already has the row "old"; both new rows are appended after it, and the
            // first brings a sub-entry.
            RestApiResponse<Object> response = call(api, api::innerHandle, map("id", id),
                    list(map("item", "new1", "subs", list(map("note", "s"))), map("item", "new2")));
            assertEquals(CREATED, response.getStatus());
            DynamicObjectCollection rows = load(id).getDynamicObjectCollection("entries");
            assertEquals(List.of("old", "new1", "new2"), List.of(rows.get(0).getString("item"),
                    rows.get(1).getString("item"), rows.get(2).getString("item")));
            // The response id list holds the primary keys of the appended rows, in request order.
            assertEquals(body(response, "id"), List.of(rows.get(1).getPkValue(), rows.get(2).getPkValue()));
            assertEquals("s", rows.get(1).getDynamicObjectCollection("subs").get(0).getString("note"));
        }
        CreateEntryOpApi one = (CreateEntryOpApi) api("create_entry", false);
        // Adding a row to bill 799999, which does not exist, is refused with 404.
        assertEquals(NOT_FOUND, refused(() -> call(one, one::innerHandle, map("id", 799999L), map("item", "x"))));
    }

    @Test
    void fullUpdateReplacesEntryRowsAndPartUpdateKeepsWhatIsNotSent() {
        for (boolean plugin : new boolean[]{false, true}) {
            long id = bill("EA-U", 1, "a", "b");
            Object b = load(id).getDynamicObjectCollection("entries").get(1).getPkValue();
            PartUpdateApi part = (PartUpdateApi) api("part_update", plugin);
            // The part update sends qty and only row b, by its id; row a is untouched and the
            // number stays EA-U.
            call(part, part::innerHandle, map("id", id), map("qty", 7, "entries", list(map("id", b, "item", "b2"))));
            DynamicObject parted = load(id);
            DynamicObjectCollection rows = parted.getDynamicObjectCollection("entries");
            assertEquals("EA-U|7|a|b2", String.join("|", parted.getString("number"), parted.getString("qty"),
                    rows.get(0).getString("item"), rows.get(1).getString("item")));

            FullUpdateApi full = (FullUpdateApi) api("full_update", plugin);
            // The full update sends one row with no id, and it replaces both stored rows, as the
            // row count of 1 shows.
            RestApiResponse<Object> response = call(full, full::innerHandle, map("id", id),
                    map("entries", list(map("item", "c"))));
            assertEquals(id, (Long) body(response, "id"));
            rows = load(id).getDynamicObjectCollection("entries");
            assertEquals("1|c", rows.size() + "|" + rows.get(0).getString("item"));
            assertEquals(NOT_FOUND, refused(() -> call(full, full::innerHandle, map("id", 799998L), map("qty", 1))));
        }
    }

    @Test
    void batchUpdateChangesEachBillAndChecksTheIds() {
        for (boolean plugin : new boolean[]{false, true}) {
            long a = bill("EA-B1", 1);
            long b = bill("EA-B2", 1, "x");
            FullUpdateBatchApi full = (FullUpdateBatchApi) api("full_update_batch", plugin);
            // An empty entries list in a full batch update clears all of bill b's rows.
            call(full, full::innerHandle, map(), list(map("id", a, "qty", 11), map("id", b, "entries", list())));
            assertTrue(load(b).getDynamicObjectCollection("entries").isEmpty());
            PartUpdateBatchApi part = (PartUpdateBatchApi) api("part_update_batch", plugin);
            RestApiResponse<Object> response = call(part, part::innerHandle, map(),
                    list(map("id", a, "number", "EA-B3"), map("id", b, "qty", 12)));
            assertEquals(List.of(a, b), body(response, "id"));
            // Bill a keeps qty 11 from the full update because the part update sends only its
            // number.
            assertEquals("EA-B3|11|12", load(a).getString("number") + "|" + load(a).getInt("qty") + "|" + load(b).getInt("qty"));
            // One unknown id fails the whole batch with 404, and a row without an id is refused
            // with 400.
            assertEquals(NOT_FOUND, refused(() -> call(part, part::innerHandle, map(),
                    list(map("id", a), map("id", 799997L)))));
            assertEquals(BAD_REQUEST, refused(() -> call(part, part::innerHandle, map(), list(map("qty", 1)))));
        }
    }

    @Test
    void deleteRemovesBillsAndEntryRowsOnlyWhileSaved() {
        long one = bill("EA-D1", 1);
        DeleteOpApi deleteOne = (DeleteOpApi) api("delete_one", false);
        assertEquals(one, (Long) body(call(deleteOne, deleteOne::innerHandle, map("id", one), null), "id"));
        assertFalse(exists(one));
        long a = bill("EA-D2", 1);
        long b = bill("EA-D3", 1);
        DeleteOpApi batch = (DeleteOpApi) api("delete_batch", false);
        // The batch delete takes the ids as a list under the body key id.
        call(batch, batch::innerHandle, map(), map("id", list(a, b)));
        assertFalse(exists(a) || exists(b));

        long id = bill("EA-DE", 1, "r1", "r2", "r3");
        DynamicObjectCollection rows = load(id).getDynamicObjectCollection("entries");
        DeleteEntryOpApi entry = (DeleteEntryOpApi) api("delete_one_entry", false);
        // One row is deleted by the path's entries_id and one by the body's id list, which leaves
        // only r3.
        call(entry, entry::innerHandle, map("id", id, "entries_id", rows.get(0).getPkValue()), null);
        DeleteEntryOpApi entries = (DeleteEntryOpApi) api("delete_batch_entry", false);
        call(entries, entries::innerHandle, map("id", id), map("entries_id", list(rows.get(1).getPkValue())));
        rows = load(id).getDynamicObjectCollection("entries");
        assertEquals("1|r3", rows.size() + "|" + rows.get(0).getString("item"));
        assertEquals(NOT_FOUND, refused(() -> call(entries, entries::innerHandle, map("id", id),
                map("entries_id", list(799996L)))));
        // The SDK service takes the row ids as strings and removes r3, the last row.
        new RestApiSdkServiceImpl().deleteEntry(BILL, id, "entries",
                map("entries_id", list(String.valueOf(rows.get(0).getPkValue()))), Map.of());
        assertTrue(load(id).getDynamicObjectCollection("entries").isEmpty());

        long submitted = bill("EA-DS", 1, "r");
        // After submit, deleting an entry row is refused with 400, so rows can only be deleted
        // while the bill is in the saved state.
        OperationServiceHelper.executeOperate("submit", BILL, new Object[]{submitted}, OperateOption.create());
        Object row = load(submitted).getDynamicObjectCollection("entries").get(0).getPkValue();
        assertEquals(BAD_REQUEST, refused(() -> call(entry, entry::innerHandle,
                map("id", submitted, "entries_id", row), null)));
    }

    private static RestApiResponse<Object> status(String op, long id) {
        StatusUpdateOneApi api = (StatusUpdateOneApi) api(op, false);
        return call(api, api::innerHandle, map("id", id), null);
    }

    private static RestApiResponse<Object> statusBatch(String op, Object... ids) {
        StatusUpdateBatchApi api = (StatusUpdateBatchApi) api(op, false);
        return call(api, api::innerHandle, map(), map("id", list(ids)));
    }

    @Test
    void statusUpdatesFollowTheHostRules() {
        long a = bill("EA-ST1", 1);
        long b = bill("EA-ST2", 1);
        RestApiException early = assertThrows(RestApiException.class, () -> status("audit", a));
        assertEquals(BAD_REQUEST, early.getHttpStatusCode());
        // Auditing a bill that was never submitted is refused with 400, and the message is the
        // host's own refusal text.
        assertTrue(early.getMessage().contains("只有已提交状态的单据才能审核"), early.getMessage());
        assertEquals(a, (Long) body(status("submit", a), "id"));
        assertEquals("B", load(a).getString("billstatus"));
        // b is not yet submitted, so auditing a and b together fails with 400, and a stays at B,
        // unaudited.
        assertEquals(BAD_REQUEST, refused(() -> statusBatch("audit_batch", a, b)));
        assertEquals("B", load(a).getString("billstatus"));
        statusBatch("submit_batch", b);
        // Once both bills are submitted, the batch audit succeeds, answers the ids in request
        // order and moves the bills to status C.
        assertEquals(List.of(a, b), body(statusBatch("audit_batch", a, b), "id"));
        assertEquals("C", load(b).getString("billstatus"));
        // One unknown id in a status batch is refused with 404.
        assertEquals(NOT_FOUND, refused(() -> statusBatch("submit_batch", a, 799995L)));
    }
}
