/*
 * Stand-in for the host platform: a text template with variables. A variable is written
 * ${path}, where path is a name followed by .key and [index] steps, e.g. ${$body_params.number}
 * or ${$query_params.ids[0]}. translate replaces each variable by the value the path reaches in
 * the given map (a name the map lacks is looked up in the map given to parse): no value gives an
 * empty text, a map, list or array gives its JSON, anything else its text. A "${" without a
 * closing "}" is kept as text. parse of null gives null (no template).
 */
package kd.bos.isc.util.format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Format {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Literal texts (String) and variable paths (String[]) in template order. */
    private final List<Object> parts;

    private final Map<String, Object> constants;

    private Format(List<Object> parts, Map<String, Object> constants) {
        this.parts = parts;
        this.constants = constants;
    }

    public static Format parse(String template, Map<String, Object> constants) {
        if (template == null) {
            return null;
        }
        List<Object> parts = new ArrayList<>();
        int pos = 0;
        while (pos < template.length()) {
            int start = template.indexOf("${", pos);
            int end = start < 0 ? -1 : template.indexOf('}', start + 2);
            if (end < 0) {
                parts.add(template.substring(pos));
                break;
            }
            if (start > pos) {
                parts.add(template.substring(pos, start));
            }
            parts.add(splitPath(template.substring(start + 2, end).trim()));
            pos = end + 1;
        }
        return new Format(parts, constants == null ? new HashMap<>() : new HashMap<>(constants));
    }

    public String translate(Map<String, Object> variables) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof String) {
                sb.append((String) part);
            } else {
                sb.append(render(resolve((String[]) part, variables)));
            }
        }
        return sb.toString();
    }

    /** "a.b[0].c" gives [a, b, 0, c]. */
    private static String[] splitPath(String path) {
        List<String> steps = new ArrayList<>();
        for (String step : path.replace("[", ".").replace("]", "").split("\\.")) {
            if (!step.isEmpty()) {
                steps.add(step);
            }
        }
        return steps.toArray(new String[0]);
    }

    private Object resolve(String[] path, Map<String, Object> variables) {
        if (path.length == 0) {
            return null;
        }
        Object value;
        if (variables != null && variables.containsKey(path[0])) {
            value = variables.get(path[0]);
        } else {
            value = constants.get(path[0]);
        }
        for (int i = 1; i < path.length && value != null; i++) {
            value = step(value, path[i]);
        }
        return value;
    }

    private static Object step(Object value, String key) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).get(key);
        }
        Integer index = toIndex(key);
        if (index == null) {
            return null;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            return index < list.size() ? list.get(index) : null;
        }
        if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            return index < array.length ? array[index] : null;
        }
        return null;
    }

    private static Integer toIndex(String key) {
        try {
            int index = Integer.parseInt(key);
            return index < 0 ? null : index;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String render(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Map || value instanceof Iterable || value instanceof Object[]) {
            try {
                return MAPPER.writeValueAsString(value);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e.getOriginalMessage(), e);
            }
        }
        return String.valueOf(value);
    }
}
