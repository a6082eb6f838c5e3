/*
 * Provides null-tolerant emptiness checks and conversions between arrays, collections, maps and
 * strings. toList and toSet reject null but wrap any single value. toString renders lists, sets
 * and arrays as bracketed text cut to an element limit through copyArray, and renders maps as JSON
 * via fastjson.
 */
package kd.bos.open.v3.core.util;

import static kd.bos.open.v3.core.util.Consts.BOS_OPEN_V3_CORE;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 集合对象工具类
 */
public class CollectionUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Collection<?> collecton) {
        return collecton == null || collecton.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * A List is returned as is, so changes write through; arrays become fixed-size Arrays.asList
     * views; other collections are copied; any other value becomes an immutable one-element list,
     * e.g. "a" gives ["a"].
     */
    public static List toList(Object data) {
        if (data == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("输入参数data为空，无法转为list对象。", "CollectionUtils_0", BOS_OPEN_V3_CORE));
        }
        if (data instanceof List) {
            return (List) data;
        } else if (data instanceof Collection) {
            return new ArrayList<>((Collection) data);
        } else if (data instanceof Object[]) {
            return Arrays.asList((Object[]) data);
        } else {
            return Collections.singletonList(data);
        }
    }

    /**
     * A Set is returned as is; arrays and collections are copied into a HashSet that drops
     * duplicates, e.g. [1, 1, 2] gives {1, 2}; any other value becomes an immutable singleton.
     */
    public static Set toSet(Object data) {
        if (data == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("输入参数data为空，无法转为Set对象。", "CollectionUtils_1", BOS_OPEN_V3_CORE));
        }
        if (data instanceof Set) {
            return (Set) data;
        } else if (data instanceof Collection) {
            return new HashSet<>((Collection) data);
        } else if (data instanceof Object[]) {
            return new HashSet<>(Arrays.asList((Object[]) data));
        } else {
            return Collections.singleton(data);
        }
    }

    public static String toString(Object data) {
        return toString(data, Integer.MAX_VALUE);
    }

    /**
     * limit counts elements, not characters: list [a, b, c] with limit 2 gives "[a, b]". Maps
     * ignore the limit, and a Set is cut in its iteration order.
     */
    public static String toString(Object data, int limit) {
        if (data == null) {
            return "null";
        } else if (data instanceof List) {
            List<?> list = (List) data;
            return Arrays.toString(copyArray(list.toArray(), limit));
        } else if (data instanceof Object[]) {
            return Arrays.toString(copyArray((Object[]) data, limit));
        } else if (data instanceof Set) {
            Set<?> set = (Set) data;
            return Arrays.toString(copyArray(set.toArray(), limit));
        } else if (data instanceof Map) {
            return JSON.toJSONString(data);
        } else {
            return data.toString();
        }
    }

    /**
     * Returns the same array when limit reaches its length, otherwise a new array holding the
     * first limit elements, so limit 0 gives an empty array. a must not be null.
     */
    public static Object[] copyArray(Object[] a, int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("限制数值不能为负值：%s", "CollectionUtils_2", BOS_OPEN_V3_CORE), limit));
        }
        if (limit >= a.length) {
            return a;
        }
        int length = Math.min(limit, a.length);
        Object[] b = new Object[length];
        System.arraycopy(a, 0, b, 0, length);
        return b;
    }

    /**
     * Arguments alternate key and value, e.g. toMap("a", 1, "b", 2) gives {a=1, b=2}. An odd count
     * throws, no arguments give an immutable empty map, and a repeated key keeps its last value.
     */
    public static Map<Object, Object> toMap(Object... args) {
        if (args == null || args.length == 0) {
            return Collections.emptyMap();
        }
        int length = args.length;
        if (length % 2 != 0) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("Map构造参数应为偶数个，当前个数为:%s", "CollectionUtils_3", BOS_OPEN_V3_CORE), length));
        }
        Map<Object, Object> map = new HashMap<>(length);
        for (int i = 0; i < args.length; i += 2) {
            Object key = args[i];
            Object value = args[i + 1];
            map.put(key, value);
        }
        return map;
    }

    /**
     * A null list gives null and a null element throws. Non-Long elements are parsed from
     * toString, so "12" becomes 12L and non-numeric text throws NumberFormatException.
     */
    public static Long[] toLongArray(List<Object> pkIds) {
        if (pkIds == null) {
            return null;
        }
        Long[] ids = new Long[pkIds.size()];
        for (int i = 0; i < pkIds.size(); i++) {
            Object o = pkIds.get(i);
            if (o == null) {
                throw new IllegalArgumentException(ResManager.loadKDString("存在null元素", "CollectionUtils_4", BOS_OPEN_V3_CORE));
            }
            ids[i] = o instanceof Long ? (Long) o : Long.valueOf(o.toString());
        }
        return ids;
    }

}
