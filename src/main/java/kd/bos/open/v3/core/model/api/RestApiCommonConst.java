/*
 * Holds only String constants and no logic; every member is an implicitly public static final
 * field of this interface. The values are lookup keys: names with the open_rest_ prefix, lowercase
 * snake_case field and control names for the API configuration, and a few marker and resource
 * strings. Callers match on the value itself. Changing a value changes what every caller
 * addresses, while renaming a constant only affects source that refers to it.
 */
package kd.bos.open.v3.core.model.api;

public interface RestApiCommonConst {

    /**
     * Values do not always spell out the constant name, as with the delete and status-update
     * entries below, so search by value when tracing where a key is used.
     */
    String OPEN_REST_API = "open_rest_api";
    String OPEN_REST_SCRIPT_API = "open_rest_script_api";
    String OPEN_REST_API_CREATE_ONE = "open_rest_api_createone";
    String OPEN_REST_API_CREATE_BATCH = "open_rest_api_createbatch";
    String OPEN_REST_API_CREATE_ENTRY = "open_rest_api_createentry";
    String OPEN_REST_API_CREATE_BATCH_ENTRY = "open_rest_api_createntrys";
    String OPEN_REST_API_QUERY_LIST = "open_rest_api_query_list";
    String OPEN_REST_API_QUERY_ONE = "open_rest_api_query_one";
    String OPEN_REST_API_PART_UPDATE = "open_rest_api_part_update";
    String OPEN_REST_API_FULL_UPDATE = "open_rest_api_full_update";
    String OPEN_REST_JSON_IMPORT = "open_rest_json_import";
    String OPEN_REST_EXP_PREVIEW = "open_rest_exp_preview";
    String OPEN_REST_API_DELETE = "open_rest_api_delete";
    String OPEN_REST_API_DELETE_ENTRY = "open_rest_api_delete_etry";
    String OPEN_REST_API_DELETE_BATCH = "open_rest_api_delete_bat";
    String OPEN_REST_API_DELETE_EMTRY_BATCH = "open_rest_api_delete_b_ey";
    String OPEN_REST_API_STATUS_UPDATE = "open_rest_api_sta_update";
    String OPEN_REST_API_STATUS_UPDATE_BATCH = "open_rest_api_sta_up_b";
    String OPEN_REST_FILTER_ENTRY = "open_rest_filter_entry";
    String OPEN_REST_SORT_ENTRY = "open_rest_sort_entry";
    String OPEN_REST_PART_UPDATE_B = "open_rest_part_update_b";
    String OPEN_REST_FULL_UPDATE_B = "open_rest_full_update_b";
    String OPEN_REST_API_QUICKCREATE = "open_rest_api_quickcreate";
    String OPEN_REST_API_V2TOV3 = "open_rest_api_v2tov3";
    String OPEN_REST_API_V2_JAVA = "open_rest_api_v2_java";
    String OPEN_REST_API_V2_SCRIPT = "open_rest_api_v2_script";
    String OPEN_REST_API_BY_V2CUS = "open_rest_api_by_v2cus";
    String CLOUD_UPDATE = "cloudupdate";
    String NUMBER = "number";
    String NAME = "name";
    String GROUP = "group";
    String GROUP_ID = "group_id";
    /**
     * These three are dotted paths into an app reference: APP_ID resolves to the app's number, and
     * the app's id is APP_REALID.
     */
    String APP_ID = "app.number";
    String APP_NAME = "app.name";
    String APP_REALID = "app.id";
    String TYPE = "type";
    String BIZOBJECT = "bizobject";
    String OPERATION_TYPE = "operation_type";
    String OPERATION_NUMBER = "operation_number";
    String ENTRY_KEY = "entry_key";
    String METHOD = "method";
    String RESOURCE_PATH = "resource_path";
    String ROUTE_UNIQUE_KEY = "route_unique_key";
    String BUTTON_BASE_URI_PARAM = "buttonbaseuriparam";
    String DESCRIPTION = "description";
    String ID_2 = "id";
    String SEQ = "seq";
    String IDS = "ids";
    String PID = "pid";
    String VERSION = "version";
    String ISV = "isv";
    String APP = "app";
    String FULLURL = "fullurl";
    String ISDESENSITIZE = "isdesensitize";
    String LOG_LEVEL = "loglevel";
    String IS_SYS_API = "is_sys_api";
    String IS_EXTENDED = "is_extended";
    String API_SRC = "api_src";
    String STATUS = "status";
    String META_VERSION = "meta_version";
    String UDF_SCRIPT = "udf_script";
    String ENTITY_ACTION = "entity_action";
    String V2_CUSTOM_JAVA = "v2_custom_java";
    String V2_CUSTOM_SCRIPT = "v2_custom_script";
    /**
     * ScriptApi reads udf_script_tag and RestApiFromV2CustomApi reads v2api_type as string
     * literals rather than through these constants, so a changed value here would not reach those
     * reads.
     */
    String UDF_SCRIPT_TAG = "udf_script_tag";
    String OPER_SCRIPT_TAP = "oper_script_tap";
    String OPEN_REST_SWAGGER_UI = "open_rest_swagger_ui";
    String OPEN_REST_API_GETTOKEN = "open_rest_api_gettoken";

    /**
     * TABAP and the tab_ keys that follow name one tab for each request part: path parameters,
     * query parameters, request body and request headers.
     */
    String TABAP = "tabap";
    String TABAP_HTTPCODE = "tabap_httpcode";
    String TAB_PATH_PARAMS = "tab_path_params";
    String TAB_QUERY_PARAMS = "tab_query_params";
    String TAB_REQ_BODY = "tab_req_body";
    String TAB_REQ_HEADERS = "tab_req_headers";

    /**
     * Request header rows: the entry key followed by its column keys. The path, query and body
     * groups below repeat the same suffix set (name, type, required, is_array, desc, default,
     * example, ext, oper) under their own prefix.
     */
    String OPEN_REST_REQ_HEAD = "open_rest_req_head";
    String REQ_HEAD_NAME = "req_head_name";
    String REQ_HEAD_TYPE = "req_head_type";
    String REQ_HEAD_REQUIRED = "req_head_required";
    String REQ_HEAD_IS_ARRAY = "req_head_is_array";
    String REQ_HEAD_DESC = "req_head_desc";
    String REQ_HEAD_DEFAULT = "req_head_default";
    String REQ_HEAD_EXAMPLE = "req_head_example";
    String REQ_HEAD_EXT = "req_head_ext";
    String REQ_HEAD_OPER = "req_head_oper";

    String OPEN_REST_REQ_PATHS = "open_rest_req_paths";
    String REQ_PATH_NAME = "req_path_name";
    String REQ_PATH_TYPE = "req_path_type";
    String REQ_PATH_REQUIRED = "req_path_required";
    String REQ_PATH_IS_ARRAY = "req_path_is_array";
    String REQ_PATH_DESC = "req_path_desc";
    String REQ_PATH_DEFAULT = "req_path_default";
    String REQ_PATH_EXAMPLE = "req_path_example";
    String REQ_PATH_EXT = "req_path_ext";
    String REQ_PATH_OPER = "req_path_oper";

    /**
     * Query rows add isv and extended columns to the common suffix set.
     */
    String OPEN_REST_REQ_QUERYS = "open_rest_req_querys";
    String REQ_QUERY_NAME = "req_query_name";
    String REQ_QUERY_TYPE = "req_query_type";
    String REQ_QUERY_REQUIRED = "req_query_required";
    String REQ_QUERY_IS_ARRAY = "req_query_is_array";
    String REQ_QUERY_DESC = "req_query_desc";
    String REQ_QUERY_DEFAULT = "req_query_default";
    String REQ_QUERY_EXAMPLE = "req_query_example";
    String REQ_QUERY_EXT = "req_query_ext";
    String REQ_QUERY_OPER = "req_query_oper";
    String REQ_QUERY_ISV = "req_query_isv";
    String REQ_QUERY_EXTENDED = "req_query_extended";

    /**
     * Body rows add full_name, isv and extended; unlike header, path and query rows, they carry a
     * full_name beside name.
     */
    String OPEN_REST_REQ_BODY = "open_rest_req_body";
    String REQ_BODY_NAME = "req_body_name";
    String REQ_BODY_TYPE = "req_body_type";
    String REQ_BODY_REQUIRED = "req_body_required";
    String REQ_BODY_IS_ARRAY = "req_body_is_array";
    String REQ_BODY_DESC = "req_body_desc";
    String REQ_BODY_DEFAULT = "req_body_default";
    String REQ_BODY_EXAMPLE = "req_body_example";
    String REQ_BODY_EXT = "req_body_ext";
    String REQ_BODY_FULL_NAME = "req_body_full_name";
    String REQ_BODY_OPER = "req_body_oper";
    String REQ_BODY_ISV = "req_body_isv";
    String REQ_BODY_EXTENDED = "req_body_extended";

    String INSERT_REQ_BODY_SUB = "insert_req_body_sub";
    String REQ_BODY_ROOT_TYPE = "req_body_root_type";
    String RESP_BODY_ROOT_TYPE = "resp_body_root_type";

    /**
     * Response body rows have no required or default column, but keep full_name, isv and extended.
     */
    String OPEN_REST_RESP_BODY = "open_rest_resp_body";
    String RESP_BODY_NAME = "resp_body_name";
    String RESP_BODY_FULL_NAME = "resp_body_full_name";
    String RESP_BODY_TYPE = "resp_body_type";
    String RESP_BODY_IS_ARRAY = "resp_body_is_array";
    String RESP_BODY_DESC = "resp_body_desc";
    String RESP_BODY_EXAMPLE = "resp_body_example";
    String RESP_BODY_ISV = "resp_body_isv";
    String RESP_BODY_EXTENDED = "resp_body_extended";

    String INSERT_RESP_ENTRY = "insert_resp_entry";

    /**
     * Operation parameters have only name, desc and value columns, not the request-row suffix set.
     */
    String OPEN_REST_OP_PARAMETERS = "open_rest_op_parameters";
    String OP_PARAM_NAME = "op_param_name";
    String OP_PARAM_DESC = "op_param_desc";
    String OP_PARAM_VALUE = "op_param_value";

    String SELECT_OP_PARAM = "select_op_param";
    String OPEN_REST_OPPARAM_SELECT = "open_rest_opparam_select";

    String IMPORT_REQ_BY_JSON = "import_req_by_json";
    String IMPORT_RESP_BY_JSON = "import_resp_by_json";

    String PREVIEW_REQ_BODY = "preview_req_body";
    String PREVIEW_QUERY_PARAMS = "preview_query_params";
    String PREVIEW_RESP_BODY = "preview_resp_body";

    String API_TEST = "api_test";

    String ENABLE = "enable";
    String DISABLE = "disable";

    String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

    /**
     * The leading $ and camelCase set this value apart from the surrounding snake_case keys, so it
     * cannot equal any of them.
     */
    String $_IS_PART_UPDATEAPI = "$isPartUpdateApi";
    String EDIT_EXT_CFG = "edit_ext_cfg";
    /**
     * These camelCase values differ from the error_code and error_message keys that
     * RestApiFromV2CustomApi writes into its error body, so the two are not interchangeable.
     */
    String ERROR_CODE = "errorCode";
    String ERROR_MESSAGE = "errorMessage";
    String CREATE_TIME = "create_time";
    String DATA = "data";
    String MODIFY_TIME = "modify_time";
    String DELETE_TIME = "delete_time";
    String EXPORT_API = "exportapi";
    String EXPORT_ZIP = "exportzip";
    String EXPORT_SWAGGER = "exportswagger";
    String EXPORT_YAML = "exportyaml";
    String IMPORT_API = "importapi";
    /**
     * The values are the JSON type words array and object.
     */
    String ARRAY = "array";
    String OBJECT = "object";
    String BILLSTATUS = "billstatus";
    /**
     * Passed as the resource project name to ResManager.loadKDString by both API classes;
     * BOS_OPEN_FORMPLUGIN has the same form.
     */
    String BOS_OPEN_V3_CORE = "bos-open-v3-core";
    /**
     * The only value here starting with #, so it cannot equal any other key in this interface.
     */
    String RETURN_DATA = "#return_data";
    String V2API_TYPE = "v2api_type";
    String V2API = "v2api";
    String FILTER_ISV = "filter_isv";
    String FILTER_EXTENDED = "filter_extended";
    String SORT_ISV = "sort_isv";
    String SORT_EXTENDED = "sort_extended";
    /**
     * A single asterisk, the only value here that is not a word.
     */
    String QUERY_IGNORE_VALUE = "*";

}
