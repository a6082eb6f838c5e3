/*
 * Object field schema holding child schemas in the order they are added, keyed by name (a later
 * child with the same name replaces the earlier one in its place). With children, reading needs a
 * map and converts it through SchemaUtil, so defaults and required checks apply at every level;
 * JSON output converts a map the same way and leaves other values as they are. Without children
 * (a free object or a multi-language text) values pass unchanged. The example is built from the
 * children's examples; without children it is the configured example (parsed when it is JSON) or
 * a sample map.
 */
package kd.bos.open.v3.core.model.schema;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.core.model.util.SchemaUtil;
import kd.bos.open.v3.core.util.JacksonHelper;

public class ObjectSchema extends Schema {

    private final Map<String, Schema> childSchemas = new LinkedHashMap<>();

    protected ObjectSchema(String name, String desc, SchemaType type, boolean isRequired, String defaultValue, String example, Map<String, Object> extConfig) {
        super(name, desc, type, isRequired, defaultValue, example, extConfig);
    }

    public void addChild(Schema child) {
        child.setParent(this);
        // The element of an array child sits at the same place in the path as the array itself,
        // so its own children are named through it.
        if (child instanceof ListSchema) {
            ((ListSchema) child).getElementSchema().setParent(this);
        }
        childSchemas.put(child.getName(), child);
    }

    public Map<String, Schema> getChildSchemas() {
        return Collections.unmodifiableMap(childSchemas);
    }

    @Override
    public boolean isComplex() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object forRead(Object value) {
        if (childSchemas.isEmpty()) {
            return value;
        }
        if (value instanceof Map) {
            return SchemaUtil.convertForRead(childSchemas, (Map<String, Object>) value);
        }
        // 字段【%1$s】的值应为对象，当前传入的类型为：%2$s
        String tips = ResManager.loadKDString("字段【%1$s】的值应为对象，当前传入的类型为：%2$s", "ObjectSchema_0", "bos-open-v3-core");
        throw new InvalidRequestException(String.format(tips, getFullName(), value.getClass().getSimpleName()));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object forJson(Object value) {
        if (!childSchemas.isEmpty() && value instanceof Map) {
            return SchemaUtil.convertForJson(childSchemas, (Map<String, Object>) value);
        }
        return value;
    }

    /**
     * Objects always go through generateExample, which looks at the configured example itself.
     */
    @Override
    public Object getExample() {
        return generateExample();
    }

    @Override
    protected Object generateExample() {
        if (!childSchemas.isEmpty()) {
            Map<String, Object> map = new LinkedHashMap<>(childSchemas.size());
            for (Map.Entry<String, Schema> entry : childSchemas.entrySet()) {
                map.put(entry.getKey(), entry.getValue().getExample());
            }
            return map;
        }
        if (!isEmpty(example)) {
            String text = example.trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    return JacksonHelper.readValue(text, Object.class);
                } catch (RuntimeException e) {
                    return example;
                }
            }
            return example;
        }
        Map<String, Object> map = new LinkedHashMap<>(2);
        if (type == SchemaType.MULTI_LANGUAGE) {
            map.put("zh_CN", "Example");
            map.put("en_US", "Example");
        }
        return map;
    }
}
