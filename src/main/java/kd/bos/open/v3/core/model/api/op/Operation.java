/*
 * Fixed catalogue of the REST operations, each carrying opType, apiEntityNumber and codeKey.
 * Several constants share values: every create and update uses opType "save", and all single
 * status changes share one entity number and one code key. getByName resolves a constant from its
 * exact name.
 */
package kd.bos.open.v3.core.model.api.op;

/**
 * 预定义操作类型枚举
 */
public enum Operation {

    /**
     * 新增一条
     */
    create_one("save", "open_rest_api_createone", "create_one_201"),
    /**
     * 新增多条
     */
    create_batch("save", "open_rest_api_createbatch", "create_batch_201"),

    /**
     * 新增单条分录
     */
    create_entry("save", "open_rest_api_createentry", "create_entry_201"),

    /**
     * 新增多条分录
     */
    create_batch_entry("save", "open_rest_api_createntrys", "create_batch_entry_201"),

    /**
     * 查询多条
     */
    query_list("query_list", "open_rest_api_query_list", "-"),
    /**
     * 查询一条
     */
    query_one("query_one", "open_rest_api_query_one", "-"),
    /**
     * 修改单笔（局部更新）
     */
    part_update("save", "open_rest_api_part_update", "part_update_200"),
    /**
     * 修改单笔（全局更新）
     */
    full_update("save", "open_rest_api_full_update", "full_update_200"),

    /**
     * 修改多笔（局部更新）
     */
    part_update_batch("save", "open_rest_part_update_b", "part_update_batch_200"),

    /**
     * 修改多笔（全局更新）
     */
    full_update_batch("save", "open_rest_full_update_b", "full_update_batch_200"),
    /**
     * 删除单笔
     */
    delete_one("delete", "open_rest_api_delete", "delete_one_200"),

    /**
     * 删除单笔分录
     */
    delete_one_entry("save", "open_rest_api_delete_etry", "delete_one_entry_200"),
    /**
     * 删除多笔
     */
    delete_batch("delete", "open_rest_api_delete_bat", "delete_batch_200"),

    /**
     * 删除多笔分录
     */
    delete_batch_entry("save", "open_rest_api_delete_b_ey", "delete_batch_entry_200"),

    /**
     * 单据提交
     */
    submit("submit", "open_rest_api_sta_update", "status_update_200"),

    /**
     * 单据撤销提交
     */
    unsubmit("unsubmit", "open_rest_api_sta_update", "status_update_200"),

    /**
     * 单据审批
     */
    audit("audit", "open_rest_api_sta_update", "status_update_200"),

    /**
     * 单据撤销审批
     */
    unaudit("unaudit", "open_rest_api_sta_update", "status_update_200"),

    /**
     * 单据启用
     */
    enable("enable", "open_rest_api_sta_update", "status_update_200"),
    /**
     * 单据禁用
     */
    disable("disable", "open_rest_api_sta_update", "status_update_200"),

    /**
     * 批量单据提交
     */
    submit_batch("submit", "open_rest_api_sta_up_b", "status_update_batch_200"),

    /**
     * 批量单据撤销提交
     */
    unsubmit_batch("unsubmit", "open_rest_api_sta_up_b", "status_update_batch_200"),

    /**
     * 批量单据审批
     */
    audit_batch("audit", "open_rest_api_sta_up_b", "status_update_batch_200"),

    /**
     * 批量单据撤销审批
     */
    unaudit_batch("unaudit", "open_rest_api_sta_up_b", "status_update_batch_200"),

    /**
     * 批量单据启用
     */
    enable_batch("enable", "open_rest_api_sta_up_b", "status_update_batch_200"),
    /**
     * 批量单据禁用
     */
    disable_batch("disable", "open_rest_api_sta_up_b", "status_update_batch_200");

    /**
     * "save" is used for creates, updates and entry deletes. delete_one and delete_batch use
     * "delete", and the status operations use their own verb, e.g. "audit".
     */
    private final String opType;

    /**
     * Not unique: the six single status operations share one value, and the six batch ones share
     * another.
     */
    private final String apiEntityNumber;

    /**
     * For most constants this is the constant name plus "_" and a status code, e.g.
     * "create_one_201". query_list and query_one hold "-". The status operations share
     * "status_update_200" or "status_update_batch_200".
     */
    private final String codeKey;


    Operation(String opType, String apiEntityNumber, String codeKey) {
        this.opType = opType;
        this.apiEntityNumber = apiEntityNumber;
        this.codeKey = codeKey;
    }

    public String getOpType() {
        return opType;
    }


    public String getApiEntityNumber() {
        return apiEntityNumber;
    }

    public String getCodeKey() {
        return codeKey;
    }

    /**
     * Linear scan over values() with an exact, case-sensitive match. An unknown or null name
     * throws UnsupportedOperationException carrying that name, rather than the
     * IllegalArgumentException valueOf would give.
     */
    public static Operation getByName(String name) {
        for (Operation operation : values()) {
            if (operation.name().equals(name)) {
                return operation;
            }
        }
        throw new UnsupportedOperationException(name);
    }
}
