/*
 * Maps child schemas over request or response data and builds one ordered map per record. Read
 * conversion also fills defaults for absent keys and enforces required fields. JSON conversion
 * only passes each key's value through its schema. Lists are handled by converting each element
 * map in turn with the same schema map.
 */
package kd.bos.open.v3.core.model.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.core.model.schema.ObjectSchema;
import kd.bos.open.v3.core.model.schema.Schema;
import kd.bos.openapi.common.util.StringUtil;

public class SchemaUtil {

    /**
     * 针对单条键值对的schema转换(read)
     */
    @SuppressWarnings("unchecked")
    public static Object convertForRead(ObjectSchema schema, Object ctx) {
        Map<String, Schema> schemaMap = schema.getChildSchemas();

        // A schema with no children is treated as a leaf, so ctx is returned unchanged whatever
        // its type. Otherwise ctx must be a Map or a List of maps, and any other type raises
        // IllegalArgumentException naming its class.
        if (schemaMap.isEmpty()) { //不针对叶子节点处理
            return ctx;
        } else if (ctx instanceof Map) {
            return convertForRead(schemaMap, (Map<String, Object>) ctx);
        } else if (ctx instanceof List) {
            return convertForRead(schemaMap, (List<Map<String, Object>>) ctx);
        } else {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("传入的数据类型应为Map或List类型，当前传入的类型为：%1$s", "SchemaUtil_2", "bos-open-v3-core"),
                            ctx.getClass()));
        }
    }

    /**
     * 针对单条键值对的schema转换(json)
     */
    @SuppressWarnings("unchecked")
    public static Object convertForJson(ObjectSchema schema, Object ctx) {
        Map<String, Schema> schemaMap = schema.getChildSchemas();

        // Same leaf rule and type dispatch as the read variant, but it uses the JSON conversions,
        // which apply no defaults and no required checks.
        if (schemaMap.isEmpty()) { //不针对叶子节点处理
            return ctx;
        } else if (ctx instanceof Map) {
            return convertForJson(schemaMap, (Map<String, Object>) ctx);
        } else if (ctx instanceof List) {
            return convertForJson(schemaMap, (List<Map<String, Object>>) ctx);
        } else {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("传入的数据类型应为Map或List类型，当前传入的类型为：%1$s", "SchemaUtil_2", "bos-open-v3-core"),
                            ctx.getClass()));
        }
    }

    /**
     * 针对上节点的不进行schema转换（忽略某个值）
     */
    public static Map<String, Object> convertForRead(Map<String, Schema> schemaMap, Map<String, Object> ctx,
            String ignoreString) {
        Set<Entry<String, Schema>> entries = schemaMap.entrySet();
        // Output is a LinkedHashMap sized to the schema, so keys follow schemaMap's iteration
        // order, and keys in ctx with no schema are dropped.
        Map<String, Object> map = new LinkedHashMap<>(entries.size());
        boolean needCheckIgnoreString = StringUtil.isNotEmpty(ignoreString);

        for (Entry<String, Schema> entry : entries) {
            String name = entry.getKey();
            Schema schema = entry.getValue();

            Object value = ctx.get(name);

            // A value equal to ignoreString is copied through unconverted. With ignoreString "x"
            // and ctx {a:"x"}, the result holds a="x" even if schema a would convert it.
            if (isIgnoreValue(needCheckIgnoreString, ignoreString, value)) {
                map.put(name, value);
                continue;
            }

            if (value != null) {
                map.put(name, schema.convertForRead(value));
            } else {
                // Null values go to resolveValue, which tells a key that is absent from ctx apart
                // from one that is present with null.
                resolveValue(ctx, map, name, schema, needCheckIgnoreString, ignoreString);
            }
        }

        return map;
    }

    public static Map<String, Object> convertForRead(Map<String, Schema> schemaMap, Map<String, Object> ctx) {
        return convertForRead(schemaMap, ctx, null);
    }

    private static void resolveValue(Map<String, Object> ctx, Map<String, Object> map, String name, Schema schema,
            boolean needCheckIgnoreString, String ignoreString) {
        Object value = null;
        // A default is taken only for an absent key. A key sent explicitly as null keeps null, so
        // for a required field {} with a default of 0 passes as 0, but {a:null} throws.
        boolean existsInCtx = ctx.containsKey(name);
        //如果真实ctx中没有该参数，才考虑给它加默认值
        if (!existsInCtx) {
            value = schema.getDefaultValue(ctx);
        }

        //校验必填字段,如果原始ctx中没有该字段，且没有配置默认值的，则在必填校验的时候会抛错误，有默认值则不会抛该错误
        checkRequired(schema, value);

        //如果原始ctx中有该字段或者默认字段生效，则需要进行schema的层次处理，如果都不存在，则不需要处理，只是schema中有该节点而已
        if (existsInCtx || value != null) {
            //默认生效的值也需要进行数据类型转换，确保值的类型是准确的
            if (isIgnoreValue(needCheckIgnoreString, ignoreString, value)) {
                map.put(name, value);
            } else {
                map.put(name, schema.convertForRead(value));
            }
        }
    }

    private static boolean isIgnoreValue(boolean needCheckIgnoreString, String ignoreString, Object value) {
        // needCheckIgnoreString guards the equals call, so an empty or null ignoreString never
        // matches anything.
        return needCheckIgnoreString && ignoreString.equals(value);
    }

    private static void checkRequired(Schema schema, Object value) {
        // Only null counts as missing here. Empty strings and other values pass the check.
        if (value == null && schema.isRequired()) {
            throw new InvalidRequestException(String.format(
                    ResManager.loadKDString("字段【%1$s】要求必填，但传入的值为空且没有提供默认值。", "SchemaUtil_1", "bos-open-v3-core"),
                    schema.getFullName()));
        }
    }

    public static List<Map<String, Object>> convertForRead(Map<String, Schema> schemaMap,
            List<Map<String, Object>> list) {
        // Each element is converted on its own, and a required-field failure on any element aborts
        // the whole list.
        List<Map<String, Object>> ret = new ArrayList<>(list.size());

        for (Map<String, Object> ctx : list) {
            ret.add(convertForRead(schemaMap, ctx));
        }

        return ret;
    }

    public static Map<String, Object> convertForJson(Map<String, Schema> schemaMap, Map<String, Object> ctx) {
        Set<Entry<String, Schema>> entries = schemaMap.entrySet();
        Map<String, Object> map = new LinkedHashMap<>(entries.size());

        for (Entry<String, Schema> entry : entries) {
            String name = entry.getKey();
            Schema schema = entry.getValue();
            // Every schema key appears in the output, even one missing from ctx, in which case its
            // schema receives null.
            map.put(name, schema.convertForJson(ctx.get(name)));
        }

        return map;
    }

    public static List<Map<String, Object>> convertForJson(Map<String, Schema> schemaMap,
            List<Map<String, Object>> list) {
        List<Map<String, Object>> ret = new ArrayList<>(list.size());

        for (Map<String, Object> ctx : list) {
            ret.add(convertForJson(schemaMap, ctx));
        }

        return ret;
    }
}
