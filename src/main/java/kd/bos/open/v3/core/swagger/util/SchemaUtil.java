/*
 * Converts the module's own schema descriptions into Swagger model Schema objects.
 * createSchema(Schema, boolean) first picks an empty Swagger schema for the SchemaType, then fills
 * it by kind: objects recurse into their child schemas and collect required names, arrays recurse
 * into their element schema, flex types are rebuilt from their example data, and scalars take an
 * example and a default. The public createObjectSchema and createArraySchema build the same shapes
 * from Swagger schemas that are already built, and add XML naming when the schema is the root.
 */
package kd.bos.open.v3.core.swagger.util;

import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.media.XML;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.model.schema.ListSchema;
import kd.bos.open.v3.core.model.schema.SchemaType;
import kd.bos.openapi.common.util.CollectionUtil;

public class SchemaUtil {

    /**
     * 日志记录器
     */
    private static final Log LOG = LogFactory.getLog(SchemaUtil.class);

    /**
     * 根据描述创建模型
     *
     * @param apiSchema 模型描述
     * @param isRootXml  当前schema是否为根xml，是则设置xml-name
     * @return 模型实例
     */
    public static Schema<?> createSchema(kd.bos.open.v3.core.model.schema.Schema apiSchema, boolean isRootXml) {
        // The branch is chosen by the Swagger class returned for the type, so every type that maps
        // to "object" or "flex" must be described by the module's ObjectSchema, and every "array"
        // type by ListSchema, or the casts below throw ClassCastException.
        Schema<?> schema = createSchema(apiSchema.getType());
        if (schema instanceof ObjectSchema) {
            ObjectSchema s = (ObjectSchema) schema;
            kd.bos.open.v3.core.model.schema.ObjectSchema apiS = (kd.bos.open.v3.core.model.schema.ObjectSchema)apiSchema;
            // Each child becomes a property built recursively with isRootXml false; children
            // marked required are gathered, and an empty list leaves required unset rather than
            // empty.
            if(!CollectionUtil.isEmpty(apiS.getChildSchemas())) {
                List<String> required = new ArrayList<>(apiS.getChildSchemas().size());
                for (kd.bos.open.v3.core.model.schema.Schema value : apiS.getChildSchemas().values()) {
                    s.addProperty(value.getName(), createSchema(value, false));
                    // 将所有子域必填定义，添加至父域的required属性
                    if (value.isRequired()) {
                        required.add(value.getName());
                    }
                }
                if (!required.isEmpty()) {
                    s.setRequired(required);
                }
            } else if (apiSchema.getType() == SchemaType.MULTI_LANGUAGE) {
                s.example(apiSchema.getExample());
            } else if (apiSchema.getType() == SchemaType.FLEX) {
                Object example = apiSchema.getExample();
                // The flex schema is rebuilt from the example data alone, and this rebuilt object
                // is what the method goes on to name and return.
                schema=  addFlexPropertyToSchema(example);
            }
            if(isRootXml){
                schema.xml(new XML().name(apiS.getName()));
            }
        } else if (schema instanceof ArraySchema) {
            ArraySchema s = (ArraySchema) schema;
             ListSchema apiS = (ListSchema) apiSchema;
            kd.bos.open.v3.core.model.schema.Schema items = apiS.getElementSchema();
            //1.空数据，无子Schema
            //2.有1个子Schema，针对每一个元素
            if (items != null) {
                // Each element gets an XML name with an "Item" suffix, for example element name
                // "order" gives "orderItem".
                s.items(createSchema(items,false).xml(new XML().name(items.getName()+"Item")));
            }
            //整个数组创建一个根节点
            s.xml(new XML().wrapped(true));
            // The wrapper element gets a name only at the root and only when an element schema
            // exists; otherwise it is wrapped but unnamed.
            if(isRootXml && items != null) {
                s.getXml().name(items.getName());
            }
        } else {
            // A failure while setting the example is only logged at warn level, so the default
            // value is still applied.
            try{
                schema.example(apiSchema.getExample());
            } catch (Exception e) {
                LOG.warn("SchemaUtil.createSchema.getExample",e);
            }
            schema.setDefault(apiSchema.getDefaultValue());
        }
        // Applied on every branch: nullable is always the inverse of isRequired.
        schema.name(apiSchema.getName())
                .description(apiSchema.getDesc())
                .nullable(!apiSchema.isRequired());
        return schema;
    }

    /**
     * 递归为Flex类型参数添加属性，若元素不为Map则设置example，若为Map则递归设置property
     *
     *
     * @param example 示例数据
     * @return 带属性的模型
     */
    private static Schema<?> addFlexPropertyToSchema(Object example) {
        Schema<?> s;
        // Maps become object schemas with one property per key, recursing into the values;
        // anything else, null included, becomes a string schema that carries the value as its
        // example. For example {"a":{"b":1},"c":"x"} gives property a as an object with string b
        // (example 1) and property c as a string (example "x"). A key that is not a String throws
        // ClassCastException.
        if (example instanceof Map) {
            s = new ObjectSchema();
            Map<?, ?> map = (Map<?, ?>)example;
            map.forEach((key, value) -> s.addProperty(((String)key),addFlexPropertyToSchema(value)));
        }
        else {
            s = new StringSchema();
            s.example(example);
        }
        return s;
    }

    public static Schema<?> createSchema(SchemaType type){
        Schema<?> schema;
        // The switch is on the format type, not the constant itself; LONG and DECIMAL fall under
        // "integer" but are emitted as string schemas that keep their format, and an unknown
        // format type throws IllegalArgumentException.
        switch (type.getFormatType()) {
            case "string": schema = new StringSchema().format(type.getFormat()); break;
            case "integer":
                if (SchemaType.LONG == type || SchemaType.DECIMAL == type) {
                    schema = new StringSchema().format(type.getFormat());
                }
                else {
                    schema = new IntegerSchema().format(type.getFormat());
                }
                break;
            case "number": schema = new NumberSchema().format(type.getFormat()); break;
            case "boolean": schema = new BooleanSchema(); break;
            case "object": schema = new ObjectSchema(); break;
            case "flex": schema = new ObjectSchema(); break;
            case "array": schema = new ArraySchema(); break;
            default: throw new IllegalArgumentException("Invalid SchemaType: " + type);
        }
        return schema;
    }

    /**
     * 创建对象模型，用于表示JSON对象或XML元素
     *
     * @param isRootXml 当前schema是否为根xml，是则设置xml-name
     * @param name 对象模型名称
     * @param properties 子属性列表
     * @param description 对象描述
     * @param nullable 是否允许为空（不允许则为必填字段）
     * @param example 示例对象
     * @return 模型实例
     */
    public static Schema<?> createObjectSchema(boolean isRootXml,String name, Map<String, Schema> properties, String description, Boolean nullable, Object example) {
        ObjectSchema schema = createObjectSchema(properties, description, nullable, example);
        // The XML element name is set only on the root object.
        if(isRootXml){
            schema.xml(new XML().name(name));
        }
        return schema;
    }

    private static ObjectSchema createObjectSchema(Map<String, Schema> properties, String description, Boolean nullable, Object example) {
        ObjectSchema schema = (ObjectSchema)new ObjectSchema()
                .description(description).nullable(nullable)
                .example(example);
        schema.setProperties(properties);
        // 无子属性时，required为null
        List<String> required = null;
        if (properties != null && !properties.isEmpty()) {
            required = new ArrayList<>(properties.size());
            for (Map.Entry<String, Schema> entry : properties.entrySet()) {
                Boolean b = entry.getValue().getNullable();
                // Only properties whose nullable is explicitly false count as required; null
                // counts as optional. For example id with false and memo with null give required
                // [id].
                if (b == null || b) {
                    continue;
                }
                required.add(entry.getKey());
            }

        }
        // With no properties, required stays null rather than an empty list.
        schema.required(required);
        return schema;
    }

    public static ArraySchema createArraySchema(boolean isRootXml,String name,Schema<?> items,String description,Boolean nullable,Object example){
        //给每一个元素包一层
        items.xml(new XML().name(name+"Item"));
        ArraySchema schema = createArraySchema(items,description,nullable,example);
        //整个数组创建一个根节点
        schema.xml(new XML().wrapped(true));
        if(isRootXml) {
            schema.getXml().name(name);
        }
        return schema;
    }

    private static ArraySchema createArraySchema(Schema<?> items, String desc, Boolean nullable, Object example){
        ArraySchema schema = (ArraySchema)new ArraySchema().description(desc).nullable(nullable).example(example);
        schema.setItems(items);
        return schema;
    }

    public static Schema createSchemaTest(SchemaType type, String desc, boolean nullable, Object example) {
        // Unlike createSchema(Schema, boolean), this sets no name, no XML and no properties or
        // items.
        return createSchema(type).description(desc).nullable(nullable).example(example);
    }
}
