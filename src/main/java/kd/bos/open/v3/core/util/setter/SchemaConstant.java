/*
 * Shared string keys for schema descriptions and setter options, collected so that callers refer
 * to one spelling of each name.
 */
package kd.bos.open.v3.core.util.setter;

public class SchemaConstant {
    public static final String FULL_NAME = "full_name";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    /**
     * TITLE and LABEL hold the same key "label"; the metadata title uses a separate "title" key.
     */
    public static final String TITLE = "label";
    public static final String META_TITLE = "title";
    public static final String REMARK = "remark";

    public static final String TABLE_NAME = "table_name";
    public static final String PROPERTIES = "properties";
    public static final String ACTIONS = "actions";
    public static final String EVENTS = "events";
    public static final String CONSTS = "consts";
    public static final String PARAMS = "params";
    public static final String INDEX = "index";
    public static final String IS_PRIMARY_KEY = "is_primary_key";
    public static final String IS_NULLABLE = "is_nullable";

    public static final String DATA_SCHEMA = "data_schema";
    public static final String DATA_TYPE = "data_type";
    public static final String LABEL = "label";
    public static final String RESULT_JST_TAG = "result_jst_tag";
    public static final String RESULT_JST = "result_jst";


    /**
     * User-facing message text, kept in its original language.
     */
    public static final String LOADDATA_ERROR_TIPS = "可能已经被删除";
    /**
     * Starts with "$" like the "$isPartUpdateApi" option that the factory reads, which sets it
     * apart from ordinary property names.
     */
    public static final String DEFAULT = "$default";
    public static final String ENTRY_FLAG = "单据";

    public static final String SAVE_FLEX_WITH_OBJ = "save_flex_with_obj";
}
