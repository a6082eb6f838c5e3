/*
 * Walks nested maps and lists of response data and replaces each leaf with the value
 * PrivacyCenterServiceHelper returns for the form, a dotted field path and a locale, always
 * passing "api" as the source. Maps are changed in place through entry.setValue, so they must be
 * mutable. Leaf values sitting directly inside a list are never changed. A key that is a language
 * code keeps the parent field name and supplies the locale instead.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.lang.Lang;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

public class PrivacyCenterUtil {

    public static final String API = "api";

    /**
     * Holds the text form of every Lang value, so language-code keys inside multilingual fields
     * can be recognised.
     */
    public static final Set<String> langsSet = new HashSet<>(Lang.values().length);
    static {
        for (Lang value : Lang.values()) {
            langsSet.add(value.toString());
        }
    }

    public static void updateValueWithDesensitization(Object value,String formId,String lang) {
        // A top-level scalar is left untouched; only maps, and lists reached recursively, are
        // processed.
        if (value instanceof Map) {
            // 如果是Map，更新Map
            Map<String, Object> map = (Map<String, Object>) value;
            updateMapWithDesensitization(map,formId,lang);
        } else if (value instanceof List) {
            // 如果是List，遍历列表并处理每个元素
            List<?> list = (List<?>) value;
            for (Object o : list) {
                // 递归调用自身处理列表中的每个对象
                updateValueWithDesensitization(o,formId,lang);
            }
        }
    }

    public static void updateValueWithDesensitization(Object value,String formId,String lang,String entryKey) {
        if (value instanceof Map) {
            // 如果是Map，更新Map
            Map<String, Object> map = (Map<String, Object>) value;
            // Same walk, but field names start from entryKey, so a key "qty" is looked up as
            // entryKey + ".qty".
            updateMapWithDesensitization(map,formId,lang,entryKey);
        } else if (value instanceof List) {
            // 如果是List，遍历列表并处理每个元素
            List<?> list = (List<?>) value;
            updateListWithDesensitization(list,formId,lang,entryKey);
        }
    }



    public static void updateListWithDesensitization(List<Map<String, Object>> rows,String  formId) {
        if (CollectionUtil.isEmpty(rows)) {
            return;
        }
        // One locale, taken from the current Lang, is used for every row.
        String lang=Lang.get().toString();
        // 遍历每一行
        for (Map<String, Object> row : rows) {
            updateMapWithDesensitization(row,  formId,lang);
        }
    }

    public static void updateMapWithDesensitization(Map<String, Object> map,String  formId,String lang) {
        if (CollectionUtil.isEmpty(map)) {
            return;
        }
        // 遍历单行中的每个字段
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Top-level keys serve as field names unchanged; nested levels add dotted prefixes
            // from here on.
            entry.setValue(processField(formId, lang, entry.getKey(), entry.getValue()));
        }
    }

    private static Object processField(String formId, String lang, String fieldName, Object value) {
        if (value instanceof Map) {
            updateMapWithDesensitization((Map<String, Object>) value, formId, lang,fieldName);
        } else if (value instanceof List) {
            updateListWithDesensitization((List<?>) value, formId, lang,fieldName);
        } else {
            value = getDesensitizedValue(formId, lang, fieldName, value);
        }
        return value;
    }

    private static Object getDesensitizedValue(String formId, String localeId, String fieldName, Object value) {
        return PrivacyCenterServiceHelper.getDesensitizeValue(formId, fieldName, localeId, PrivacyCenterUtil.API, null, value);
    }

    private static void updateMapWithDesensitization(Map<String, Object> map,String  formId,String  lang,String prefix) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            String fieldName = prefix;
            // For field "name" holding {L: "x"}, where L is in langsSet, "x" is checked as field
            // "name" with locale L. A non-language key "qty" under prefix "entry" becomes field
            // "entry.qty" with the caller's locale.
            if(langsSet.contains(key)){
               entry.setValue( processField(formId,key, fieldName,entry.getValue()));
            }else {
                fieldName = prefix + '.' + key;
                entry.setValue( processField(formId,lang, fieldName,entry.getValue()));
            }
        }
    }
    private static void updateListWithDesensitization(List<?> list,String  formId,String lang,String prefix) {
        for (Object item : list) {
            // Map elements keep the list's own prefix, so every row of an entry list shares the
            // same field names.
            if (item instanceof Map) {
                updateMapWithDesensitization((Map<String, Object>) item,formId,lang,prefix);
            } else if (item instanceof List) {
                updateListWithDesensitization((List<?>) item,formId,lang,prefix);
            }
        }
    }




}
