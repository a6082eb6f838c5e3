/*
 * The field types a schema can have. Each carries the type name that records store and read back
 * (get is the inverse of getTypeName, ignoring case), the swagger format type that
 * swagger's SchemaUtil switches on, and the swagger format. LONG and DECIMAL have the format type
 * "integer" because the answer writes them as text (JacksonHelper), so swagger shows them as
 * strings with their format; multi-language text is an object of language to text.
 */
package kd.bos.open.v3.core.model.schema;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

public enum SchemaType {
    STRING("string", "string", null),
    INTEGER("integer", "integer", "int32"),
    LONG("long", "integer", "int64"),
    DECIMAL("decimal", "integer", "decimal"),
    BOOLEAN("boolean", "boolean", null),
    DATE_ONLY("date", "string", "date"),
    DATETIME("datetime", "string", "date-time"),
    MULTI_LANGUAGE("multi_language", "object", null),
    FLEX("flex", "flex", null),
    OBJECT("object", "object", null),
    ARRAY("array", "array", null);

    private final String typeName;
    private final String formatType;
    private final String format;

    SchemaType(String typeName, String formatType, String format) {
        this.typeName = typeName;
        this.formatType = formatType;
        this.format = format;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getFormatType() {
        return formatType;
    }

    public String getFormat() {
        return format;
    }

    public SchemaBuilder builder(String name, String desc) {
        return new SchemaBuilder(this, name, desc);
    }

    /**
     * An unknown or empty name is a configuration fault and throws IllegalArgumentException.
     */
    public static SchemaType get(String typeName) {
        if (typeName != null) {
            String s = typeName.trim().toLowerCase(Locale.ENGLISH);
            for (SchemaType type : values()) {
                if (type.typeName.equals(s)) {
                    return type;
                }
            }
        }
        // 不支持的字段类型：%s
        String tips = ResManager.loadKDString("不支持的字段类型：%s", "SchemaType_0", "bos-open-v3-core");
        throw new IllegalArgumentException(String.format(tips, typeName));
    }
}
