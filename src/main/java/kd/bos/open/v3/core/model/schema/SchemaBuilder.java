/*
 * Collects the settings of one field and builds its schema. The setters change this builder and
 * return it. build makes the schema class of the type (an array type gives an array of objects)
 * and wraps it in a ListSchema when isArray is set.
 */
package kd.bos.open.v3.core.model.schema;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.open.v3.core.util.JacksonHelper;

public class SchemaBuilder {
    private final SchemaType type;
    private final String name;
    private final String desc;
    private boolean isArray;
    private boolean isRequired;
    private String defaultValue;
    private String example;
    /**
     * Starts as an empty map, so build passes settings that are not null even when extConfig is
     * never called.
     */
    private Map<String, Object> extConfig = new LinkedHashMap<>();

    SchemaBuilder(SchemaType type, String name, String desc) {
        this.type = type;
        this.name = name;
        this.desc = desc;
    }

    /**
     * Each setter changes this builder and returns it, so calls chain and the last value set wins
     * before build.
     */
    public SchemaBuilder isArray(boolean isArray) {
        this.isArray = isArray;
        return this;
    }

    public SchemaBuilder isRequired(boolean isRequired) {
        this.isRequired = isRequired;
        return this;
    }

    public SchemaBuilder defaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public SchemaBuilder example(String example) {
        this.example = example;
        return this;
    }

    /**
     * Reads the settings from a JSON object text, such as {"max_length":20}; null or blank text
     * gives no settings.
     */
    @SuppressWarnings("unchecked")
    public SchemaBuilder extConfig(String json) {
        Map<String, Object> map = null;
        if (json != null && !json.trim().isEmpty()) {
            map = JacksonHelper.readValue(json, Map.class);
        }
        // The parsed settings are copied into a fresh map that replaces any earlier one rather
        // than merging with it. Schemas built before this call keep the map they were given.
        this.extConfig = map != null ? new LinkedHashMap<>(map) : new LinkedHashMap<>();
        return this;
    }

    public Schema build() {
        Schema schema = buildSingle();
        // Only a type that is not an array is wrapped: STRING with isArray set gives
        // ListSchema(StringSchema). ARRAY already comes back as a list from buildSingle, with or
        // without isArray, so it is never wrapped twice.
        if (isArray && type != SchemaType.ARRAY) {
            return new ListSchema(schema);
        }
        return schema;
    }

    private Schema buildSingle() {
        switch (type) {
            case STRING:
                return new StringSchema(name, desc, type, isRequired, defaultValue, example, extConfig);
            case INTEGER:
                return new IntegerSchema(name, desc, type, isRequired, defaultValue, example, extConfig);
            case LONG:
                return new LongSchema(name, desc, type, isRequired, defaultValue, example, extConfig);
            case DECIMAL:
                return new DecimalSchema(name, desc, type, isRequired, defaultValue, example, extConfig);
            case BOOLEAN:
                return new BooleanSchema(name, desc, type, isRequired, defaultValue, example, extConfig);
            case DATE_ONLY:
                return new DateSchema(name, desc, type, isRequired, defaultValue, example, extConfig);
            case DATETIME:
                return new DatetimeSchema(name, desc, type, isRequired, defaultValue, example, extConfig);
            case FLEX:
                return new FlexSchema(name, desc, type, isRequired, defaultValue, example, extConfig);
            case ARRAY:
                // The element object takes the type OBJECT but keeps the field's name, required
                // flag, default, example and settings.
                return new ListSchema(new ObjectSchema(name, desc, SchemaType.OBJECT, isRequired, defaultValue, example, extConfig));
            // Both types share ObjectSchema but keep their own type. ObjectSchema.generateExample
            // adds the zh_CN and en_US sample entries only for MULTI_LANGUAGE, so this matters for
            // examples.
            case MULTI_LANGUAGE:
            case OBJECT:
            default:
                return new ObjectSchema(name, desc, type, isRequired, defaultValue, example, extConfig);
        }
    }
}
