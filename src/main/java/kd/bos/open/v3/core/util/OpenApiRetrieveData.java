/*
 * Turns a list of condition maps from an API request into a single QFilter, and converts filter
 * values to the types of the entity properties they are compared with. parseFilter walks the
 * conditions in order. It resolves each value from the request parameters or a constant
 * expression, then hands real conditions to combindedFilter, which appends bracketed SQL text with
 * ? placeholders and collects the matching parameters in the same order. Dotted field paths are
 * resolved through reference and entry properties, both when the field name is rewritten and when
 * the property whose type drives the value cast is looked up. A value of "*" drops a condition
 * while keeping the brackets balanced.
 */
package kd.bos.open.v3.core.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.io.ObjectReader;
import kd.bos.lang.Lang;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.schema.expr.ExprUtil;
import kd.bos.open.v3.core.model.schema.expr.Expression;
import kd.bos.open.v3.core.service.debug.DebugContext;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.orm.query.QFilter;

public class OpenApiRetrieveData {

    /**
     * Both links are padded with a space on each side; the trailing-link checks in parseFilter and
     * handleBracket match these exact strings, so the padding must stay in sync.
     */
    private static final String OR_LINK = " OR ";
    private static final String AND_LINK = " AND ";

    public static ObjectReader<Map<String, Object>> get(String entity, Map<String, Object> requires, QFilter[] qFilters,
        String select, String orderBys, boolean hasEntryFilter, int from, int length, boolean withTotal) {
        // Packs the query arguments into an OpenApiObjectReader; from and length are passed
        // through unchanged.
        return new OpenApiObjectReader(entity, requires, qFilters, select, orderBys, hasEntryFilter, from, length,
            withTotal);
    }

    public static QFilter[] parseFilter(String entity, List<Map<String, Object>> conditionList,
        Map<String, Object> param) {
        // An absent or empty list yields null rather than an empty array; a list whose conditions
        // are all skipped also ends in null further down.
        if (CollectionUtils.isEmpty(conditionList)) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList();
        // preLink holds the AND/OR chosen by the previous kept condition and is written in front
        // of the next condition, so the last condition's own link is never emitted.
        String preLink = "";
        for (Map<String, Object> map : conditionList) {
            // trim maps a missing bracket entry to "", so the length comparisons below work
            // without null checks.
            String leftBracket = (String)trim(map.get("filter_left_bracket"));
            String rightBracket = (String)trim(map.get("filter_right_bracket"));
            Object filterValueTemp = getValue(param, map);
            if ("*".equals(filterValueTemp)) {
                // 去除该条件项
                // 只处理加了括号的情况，即leftBracket不等于rightBracket
                if (leftBracket.length() > rightBracket.length()) {
                    // Excess opening brackets of a skipped condition are kept, e.g. left "((" with
                    // right "" appends the pending link and "((". preLink is cleared so that a
                    // following skipped condition does not append a second link after the bracket.
                    sql.append(preLink);
                    sql.append(leftBracket.substring(rightBracket.length()));
                    preLink = "";
                    continue;
                } else if (leftBracket.length() < rightBracket.length()) {
                    //去掉剩余的括号
                    for (int j = 0; j < rightBracket.length() - leftBracket.length(); j++) {
                        // Each surplus closing bracket either removes a dangling "(" or closes an
                        // open group. Example: sql "(a = ? ) AND (" with a skipped condition whose
                        // right bracket is ")" loses the "(", and the trailing " AND " is then
                        // stripped, giving "(a = ? )".
                        handleBracket(sql);
                    }
                    // 清理尾部多余的 and/or
                    if (sql.toString().endsWith(AND_LINK)) {
                        sql.delete(sql.length() - AND_LINK.length(), sql.length());
                    } else if (sql.toString().endsWith(OR_LINK)) {
                        sql.delete(sql.length() - OR_LINK.length(), sql.length());
                    }
                    // If everything cancelled out, preLink is reset; otherwise a later skipped
                    // condition with extra "(" would start the text with a bare link.
                    if (StringUtils.isBlank(sql.toString())) {
                        preLink = "";
                        continue;
                    }
                } else {
                    // With equal bracket counts the condition vanishes and preLink keeps the
                    // previous condition's link, which then joins the neighbours on either side.
                    continue;
                }
            } else {
                combindedFilter(entityType, sql, params, preLink, map, leftBracket, rightBracket, filterValueTemp);
            }
            // Only "1" selects OR; any other or missing filter_link means AND.
            preLink = "1".equals(map.get("filter_link")) ? OR_LINK : AND_LINK;
        }
        DebugContext.log("parseFilter: " + sql);
        if (StringUtils.isBlank(sql.toString())) {
            return null;
        }
        // All placeholders sit in one string and params were appended in the same left-to-right
        // order, which QFilter.of relies on to bind them.
        return new QFilter[] {QFilter.of(sql.toString(), params.toArray())};
    }

    /**
     * 括号处理：即少了括号就添加，多了括号就清除
     */
    private static void handleBracket(StringBuilder sql) {
        // sql must be non-empty here, because its last character is read directly. A trailing link
        // is stripped before recursing, so a link left in front of a removed "(" disappears as
        // well.
        char lastChar = sql.charAt(sql.length() - 1);
        if (lastChar == '(') {
            sql.deleteCharAt(sql.length() - 1);
        } else if (sql.toString().endsWith(AND_LINK)) {
            sql.delete(sql.length() - AND_LINK.length(), sql.length());
            handleBracket(sql);
        } else if (sql.toString().endsWith(OR_LINK)) {
            sql.delete(sql.length() - OR_LINK.length(), sql.length());
            handleBracket(sql);
        } else {
            sql.append(')');
        }
    }

    private static void combindedFilter(MainEntityType entityType, StringBuilder sql, List<Object> params,
        String preLink, Map<String, Object> map, String leftBracket, String rightBracket, Object filterValueTemp) {
        // No link is added at the very start or directly after "(", so text such as "( AND x"
        // never forms.
        if (sql.length() > 0) {
            char lastChar = sql.charAt(sql.length() - 1);
            if (lastChar != '(') {
                sql.append(preLink);
            }
        }
        sql.append(leftBracket);
        String field = D.s(map.get("filter_column"));
        String filterCompare = D.s(map.get("filter_compare"));
        String compare = CommonUtil.parseCompareType(filterCompare);
        Object filterValue = cast(entityType, field, filterValueTemp);
        Object value = CommonUtil.parseCompareValue(filterCompare, filterValue);
        // The column is rewritten by formatFieldName; the value was first cast to the property
        // type and then shaped by CommonUtil.parseCompareValue for the chosen operator.
        sql.append(formatFieldName(entityType, field)).append(' ').append(compare).append(' ');
        // A collection becomes one placeholder per element, e.g. three values give "(?, ?, ?)" and
        // add three params.
        if (value instanceof Collection) {
            Collection<?> c = (Collection<?>)value;
            sql.append('(').append(CommonUtil.join(c.size(), "?", ", ")).append(')');
            params.addAll(c);
        } else if (value != null) {
            sql.append(" ? ");
            params.add(value);
        } else if (compare.equals("is null") || compare.equals("is not null")) {
            // 允许值为null
        } else {
            throw new RestApiException(String
                .format(ResManager.loadKDString("过滤字段%s值为null，请检查数据是否规范。", "RetrieveData_0", ResSystemType.BASE.getType()),
                    field), HttpStatusCode.INTERNAL_SERVER_ERROR);
        }
        sql.append(rightBracket);
    }

    private static Object getValue(Map<String, Object> params, Map<String, Object> map) {
        Object filterValueTemp;
        // A variable name takes precedence over a constant; a variable missing from params gives
        // null. A constant is evaluated as an expression with an empty context, so it cannot refer
        // to request variables.
        String filter_var = D.s(map.get("filter_var"));
        if (filter_var != null) {
            filterValueTemp = params.get(filter_var);
        } else {
            String filter_constant = D.s(map.get("filter_constant"));
            if (filter_constant != null) {
                Expression expression = ExprUtil.getExpression(filter_constant);
                Map<String, Object> ctx = new HashMap<>();
                filterValueTemp = expression.eval(ctx);
            } else {
                filterValueTemp = null;
            }
        }
        return filterValueTemp;
    }

    public static String formatFieldName(EntityType entityType, String fieldFullName) {
        StringBuilder newField = new StringBuilder();
        innerFormat(entityType, fieldFullName, newField);
        return newField.toString();
    }

    /**
     * Example: "entry.material.number", where material is a MulBasedataProp, becomes
     * "entry.material.fbasedataid.number"; each segment before a dot must be a reference or entry
     * property, or findPropertyType throws.
     */
    private static void innerFormat(EntityType entityType, String fieldFullName, StringBuilder newField) {
        int index = fieldFullName.indexOf('.');
        if (index < 0) {
            newField.append(fieldFullName);
        } else {
            String propertyName = fieldFullName.substring(0, index);
            newField.append(propertyName).append('.');
            DynamicProperty property = entityType.getProperty(propertyName);
            if (property instanceof MulBasedataProp) {
                newField.append("fbasedataid").append('.');
            }
            EntityType propertyType = findPropertyType(entityType, property);
            innerFormat(propertyType, fieldFullName.substring(index + 1), newField);
        }
    }

    private static EntityType findPropertyType(EntityType entityType, DynamicProperty property) {
        if (property instanceof BasedataProp) {
            String name = ((BasedataProp)property).getComplexType().getName();
            return EntityMetadataCache.getDataEntityType(name);
        }
        if (property instanceof EntryProp) {
            DynamicObjectType entryType = ((EntryProp)property).getDynamicCollectionItemPropertyType();
            return (EntityType)entryType;
        }
        if (property instanceof MulBasedataProp) {
            String name = ((MulBasedataProp)property).getComplexType().getName();
            return EntityMetadataCache.getDataEntityType(name);
        }
        throw new RestApiException(String.format(ResManager
            .loadKDString("只支持引用或分录类型属性过滤, 不支持%1$s的属性%2$s作为过滤条件。", "RetrieveData_1", ResSystemType.BASE.getType()),
            entityType.getName(), property == null ? null : property.getName()), HttpStatusCode.INTERNAL_SERVER_ERROR);
    }

    /**
     * Does not trim whitespace; it only replaces null with "".
     */
    public static Object trim(Object value) {
        return value != null ? value : "";
    }

    /**
     * Recursive, so nested lists and arrays are cast element by element. A string such as "[1,2]"
     * is parsed by fastjson into a list, and each element is cast to the field's type.
     */
    public static Object cast(EntityType entityType, String field, Object oldValue) {
        if (oldValue == null) {
            return null;
        }
        if (oldValue instanceof List) {
            return castList(entityType, field, (List<?>)oldValue);
        }

        if (oldValue instanceof Object[]) {
            return castArray(entityType, field, (Object[])oldValue);
        }

        String s = oldValue.toString();
        if (s.startsWith("[") && s.endsWith("]")) {
            List<?> list = JSON.parseObject(s, List.class);
            return castList(entityType, field, list);
        }
        return castSingleValue(entityType, field, oldValue);
    }

    public static Object castSingleValue(EntityType entityType, String field, Object oldValue) {
        // getProperty follows the dotted path down to the leaf property, which selects the
        // conversion below.
        Object property = getProperty(entityType, field);
        if (property instanceof BasedataProp) {
            // 在filter.value中，当属性为基础资料时，视若其ID属性
            property = ((BasedataProp)property).getRefIdProp();
        }
        Object s = null;
        try {
            if (oldValue == null) {
                return null;
            } else if (property instanceof MuliLangTextProp && oldValue instanceof Map) {
                // A multilingual value given as a map is reduced to the entry keyed by the current
                // language name.
                return ((Map<?, ?>)oldValue).get(Lang.get().name());
            } else if (property instanceof DateTimeProp) {
                return D.t(oldValue);
            } else if (property instanceof LongProp || property instanceof BigIntProp) {
                return D.l(oldValue);
            } else if (property instanceof IntegerProp) {
                return D.i(oldValue);
            } else if (property instanceof DecimalProp) {
                return D.n(oldValue);
            } else if (property instanceof BooleanProp) {
                return D.x(oldValue);
            } else if (property instanceof VarcharProp && (s = D.s(oldValue)) != null) {
                return s;
            } else if (property instanceof TextProp) {
                return oldValue.toString();
            }
            // Property types not listed fall through and keep the value unchanged. Any conversion
            // failure is rethrown as a 500 that names the field and the property class.
            return oldValue;
        } catch (Exception e) {
            throw new RestApiException(String.format(
                ResManager.loadKDString("无法将属性%1$s的值%2$s转换为%3$s类型。", "RetrieveData_2", "bos-open-v3-core"),
                field, oldValue, property.getClass()), e, HttpStatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Follows the same path rules as innerFormat, but returns the leaf property itself and inserts
     * no fbasedataid segment.
     */
    public static DynamicProperty getProperty(EntityType entityType, String field) {
        int index = field.indexOf('.');
        if (index < 0) {
            return entityType.getProperty(field);
        }
        DynamicProperty property = entityType.getProperty(field.substring(0, index));
        if (property instanceof BasedataProp) {
            String name = ((BasedataProp)property).getComplexType().getName();
            MainEntityType type = EntityMetadataCache.getDataEntityType(name);
            return getProperty(type, field.substring(index + 1));
        }
        if (property instanceof EntryProp) {
            DynamicObjectType type = ((EntryProp)property).getDynamicCollectionItemPropertyType();
            return getProperty((EntityType)type, field.substring(index + 1));
        }
        if (property instanceof MulBasedataProp) {
            String name = ((MulBasedataProp)property).getComplexType().getName();
            MainEntityType type = EntityMetadataCache.getDataEntityType(name);
            return getProperty(type, field.substring(index + 1));
        }
        throw new RestApiException(String.format(
            ResManager.loadKDString("只支持引用或分录类型属性过滤, 不支持%1$s的属性%2$s作为过滤条件。", "RetrieveData_3", "bos-open-v3-core"),
            entityType.getName(), field.substring(0, index)), HttpStatusCode.INTERNAL_SERVER_ERROR);
    }

    private static Object castList(EntityType entityType, String field, List<?> array) {
        // Builds a new list of the same size and order; the input is left untouched.
        List<Object> list = new ArrayList<>(array.size());
        for (Object item : array) {
            list.add(cast(entityType, field, item));
        }
        return list;
    }

    private static Object castArray(EntityType entityType, String field, Object[] array) {
        // Returns a new array of the same length with each element cast in place order.
        Object[] ret = new Object[array.length];
        for (int i = 0; i < array.length; ++i) {
            Object item = array[i];
            ret[i] = cast(entityType, field, item);
        }
        return ret;
    }

}
