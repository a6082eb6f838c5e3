/*
 * Query APIs on entity_action_bill records: query_one by the path id with nested response fields (404 for
 * none, 409 for more than one), and query_list with its configured filters (variables from the
 * query, "*" dropping a condition, an entry filter giving each bill once), sort, paging and the
 * page-size limits.
 */
package kd.bos.open.v3.core.model.api.op;

import static kd.bos.open.v3.core.model.api.op.EntityActionFixture.*;
import static kd.bos.open.v3.common.http.HttpStatusCode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


@SuppressWarnings("unchecked")
class EntityActionQueryApiTest {

    /**
     * Id of EA-QL-1, the bill whose two entry rows both have item "dup".
     */
    private static long first;

    @BeforeAll
    static void boot() throws Exception {
        EntityActionFixture.boot();
        // The three bills have qty 1, 2 and 3, which gives the descending sort and the minqty
        // filter distinct results.
        first = bill("EA-QL-1", 1, "dup", "dup");
        bill("EA-QL-2", 2, "b");
        bill("EA-QL-3", 3, "c");
    }

    /** A response field row: id, parent row id, name, full name (the field path), type ("[]": array). */
    private static Map<String, Object> resp(long id, long pid, String name, String fullName, String type) {
        // A type ending in "[]" becomes the base type with the array flag set; for example,
        // "object[]" stores "object" and true, while "string" stores "string" and false.
        return map("id", id, "pid", pid, "resp_body_name", name, "resp_body_full_name", fullName,
                "resp_body_type", type.replace("[]", ""), "resp_body_is_array", type.endsWith("[]"));
    }

    private static Map<String, Object> filter(String left, String column, String compare, String var, String constant,
                                              String right) {
        // Var names the request variable that gives the compared value, and constant is used when
        // var is null; the brackets group conditions.
        return map("filter_left_bracket", left, "filter_column", column, "filter_compare", compare, "filter_var", var,
                "filter_constant", constant, "filter_right_bracket", right);
    }

    private static Map<String, Object> one(Map<String, Object> filter, long id) {
        // The response tree nests org.number under org and entries.subs.note under the entries
        // array, so the read must walk two levels of entry rows.
        QueryOneApi api = (QueryOneApi) api("query_one", false, "isdesensitize", true, "open_rest_filter_entry", list(filter),
                "open_rest_resp_body", list(resp(1, 0, "number", "number", "string"), resp(2, 0, "org", "org", "object"),
                        resp(3, 2, "number", "org.number", "string"), resp(4, 0, "entries", "entries", "object[]"),
                        resp(5, 4, "item", "entries.item", "string"), resp(6, 4, "subs", "entries.subs", "object[]"),
                        resp(7, 6, "note", "entries.subs.note", "string")));
        return (Map<String, Object>) call(api, api::innerHandle, map("id", id), null).getBody();
    }

    /** A page of bills whose number starts with number, qty >= minQty and with an entry row of item. */
    private static Map<String, Object> page(String number, Object minQty, String item, int offset, int limit) {
        // Three conditions: number STARTS_WITH the query's number, (qty >= minqty), and
        // entries.item = item, sorted by qty descending. The data and pagination rows map to the
        // reserved #return_data and #pagination paths.
        QueryListApi api = (QueryListApi) api("query_list", false, "open_rest_filter_entry", list(
                filter("", "number", "STARTS_WITH", "number", null, ""), filter("(", "qty", ">=", "minqty", null, ")"),
                filter("", "entries.item", "=", "item", null, "")),
                "open_rest_sort_entry", list(map("sort_field", "qty", "sort_mode", "desc")),
                "open_rest_resp_body", list(resp(1, 0, "data", "#return_data", "object[]"),
                        resp(2, 1, "number", "number", "string"), resp(3, 0, "pagination", "#pagination", "object"),
                        resp(4, 3, "has_more", "#pagination.has_more", "boolean"),
                        resp(5, 3, "total", "#pagination.total", "integer")));
        // Passing "*" for a variable drops its condition from the filter.
        return (Map<String, Object>) call(api, api::innerHandle, map(), map("number", number, "minqty", minQty,
                "item", item, "offset", offset, "limit", limit, "with_total", true), null).getBody();
    }

    /** The numbers of the page, then has_more and total. */
    private static List<Object> summary(Map<String, Object> page) {
        List<Object> summary = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) page.get("data")) {
            summary.add(row.get("number"));
        }
        Map<String, Object> pagination = (Map<String, Object>) page.get("pagination");
        // For example, a first page of two out of three bills gives has_more and total as
        // "true/3".
        summary.add(pagination.get("has_more") + "/" + pagination.get("total"));
        return summary;
    }

    @Test
    void queryOneReadsTheResponseFieldsAndNeedsExactlyOneMatch() {
        Map<String, Object> bill = one(filter("", "id", "=", "id", null, ""), first);
        Map<String, Object> row = ((List<Map<String, Object>>) bill.get("entries")).get(0);
        // The org number comes from bill(), which always uses org 700001; item and note are those
        // of the first row.
        assertEquals("EA-QL-1|EAORG1|dup|dup-n", bill.get("number") + "|" + ((Map<String, Object>) bill.get("org")).get("number")
                + "|" + row.get("item") + "|" + ((List<Map<String, Object>>) row.get("subs")).get(0).get("note"));
        // No bill has id 799994, so the API answers 404.
        assertEquals(NOT_FOUND, refused(() -> one(filter("", "id", "=", "id", null, ""), 799994L)));
        // A constant prefix with no variable matches all three EA-QL- bills, more than one, so the
        // API answers 409; the path id 0 is not used by this filter.
        assertEquals(CONFLICT, refused(() -> one(filter("", "number", "STARTS_WITH", null, "EA-QL-", ""), 0)));
    }

    @Test
    void queryListFiltersSortsAndPages() {
        // Sorted by qty descending, so offset 0 and limit 2 give qty 3 and 2, and has_more is true
        // because the total is 3.
        assertEquals(List.of("EA-QL-3", "EA-QL-2", "true/3"), summary(page("EA-QL-", "*", "*", 0, 2)));
        assertEquals(List.of("EA-QL-1", "false/3"), summary(page("EA-QL-", "*", "*", 2, 2)));
        // minqty 2 keeps the bills with qty 2 and 3, so the total falls to 2.
        assertEquals(List.of("EA-QL-3", "EA-QL-2", "false/2"), summary(page("EA-QL-", 2, "*", 0, 10)));
        // With number dropped, the entry filter matches EA-QL-1 through both of its dup rows, yet
        // the bill is listed once and counted once.
        assertEquals(List.of("EA-QL-1", "false/1"), summary(page("*", "*", "dup", 0, 10)));
        // A limit of 10001 is refused with 400, and so is a negative limit.
        assertEquals(BAD_REQUEST, refused(() -> page("EA-QL-", "*", "*", 0, 10001)));
        assertEquals(BAD_REQUEST, refused(() -> page("EA-QL-", "*", "*", 0, -1)));
    }
}
