/*
 * Abstract base of every field schema: name, description, type, required flag, default value,
 * example and extension settings of one field. Subclasses convert values in two directions:
 * forRead turns incoming values into the field's Java type, forJson turns values into what the
 * JSON answer carries. convertForRead and convertForJson let null pass through without calling
 * either; a read conversion that fails on anything other than a RestApiException is refused with
 * 400 naming the field. A default written as <% script %> is evaluated against the caller's
 * context through ExprUtil. The full name is the dotted path through the parent object schemas,
 * without the outermost container (the request or response body, or a data schema's root).
 */
package kd.bos.open.v3.core.model.schema;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.core.model.schema.expr.ExprUtil;
import kd.bos.open.v3.core.model.schema.expr.Expression;
import kd.bos.open.v3.core.util.JacksonHelper;

public abstract class Schema {
    protected final String name;
    protected final String desc;
    protected final SchemaType type;
    protected final boolean isRequired;
    protected final String defaultValue;
    protected final String example;
    /**
     * Never null: a missing configuration is an empty map.
     */
    protected final Map<String, Object> extConfig;

    /**
     * The object schema this one was added to, set by ObjectSchema.addChild.
     */
    private ObjectSchema parent;

    /**
     * Built on first use, so a script default is compiled only when a default is actually needed.
     */
    private Expression defaultExpression;

    protected Schema(String name, String desc, SchemaType type, boolean isRequired, String defaultValue, String example, Map<String, Object> extConfig) {
        this.name = name;
        this.desc = desc;
        this.type = type;
        this.isRequired = isRequired;
        this.defaultValue = defaultValue;
        this.example = example;
        this.extConfig = extConfig != null ? extConfig : Collections.emptyMap();
    }

    /**
     * The example used when none is configured.
     */
    protected abstract Object generateExample();

    /**
     * Converts a non-null incoming value to the field's type; by default the value is kept.
     */
    protected Object forRead(Object value) {
        return value;
    }

    /**
     * Converts a non-null value for the JSON answer; by default the value is kept.
     */
    protected Object forJson(Object value) {
        return value;
    }

    public Object convertForRead(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return forRead(value);
        } catch (RestApiException e) {
            throw e;
        } catch (RuntimeException e) {
            // 字段【%1$s】的值【%2$s】不是有效的%3$s类型。
            String tips = ResManager.loadKDString("字段【%1$s】的值【%2$s】不是有效的%3$s类型。", "Schema_0", "bos-open-v3-core");
            throw new InvalidRequestException(String.format(tips, getFullName(), value, getTypeName()), e);
        }
    }

    public Object convertForJson(Object value) {
        if (value == null) {
            return null;
        }
        return forJson(value);
    }

    /**
     * The configured example converted to the field's type and JSON form, or the generated one
     * when none is configured. An array field also takes a JSON array text, such as [3,4]. An
     * example that does not convert is shown as it was written.
     */
    public Object getExample() {
        if (isEmpty(example)) {
            return generateExample();
        }
        try {
            Object value = example;
            if (isArray() && example.trim().startsWith("[")) {
                value = JacksonHelper.readValue(example.trim(), List.class);
            }
            return convertForJson(convertForRead(value));
        } catch (RuntimeException e) {
            return example;
        }
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * The default for this call: blank means none (null), <% script %> is evaluated with ctx as
     * its variables, any other text is returned as it is.
     */
    public Object getDefaultValue(Map<String, Object> ctx) {
        if (isEmpty(defaultValue)) {
            return null;
        }
        Expression expression = defaultExpression;
        if (expression == null) {
            expression = ExprUtil.getExpression(defaultValue);
            defaultExpression = expression;
        }
        return expression.eval(ctx);
    }

    public Map<String, Object> getExtConfig() {
        return extConfig;
    }

    /**
     * Example: field qty inside the array field entries of a request body gives "entries.qty".
     */
    public String getFullName() {
        if (parent == null || ((Schema) parent).parent == null) {
            return name;
        }
        return parent.getFullName() + "." + name;
    }

    void setParent(ObjectSchema parent) {
        this.parent = parent;
    }

    public boolean isArray() {
        return type == SchemaType.ARRAY;
    }

    /**
     * Whether the schema holds child schemas (objects, and arrays of objects).
     */
    public boolean isComplex() {
        return false;
    }

    public String getTypeName() {
        return type.getTypeName();
    }

    public SchemaType getType() {
        return type;
    }

    protected static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
