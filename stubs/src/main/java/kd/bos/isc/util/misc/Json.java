/*
 * Stand-in for the host platform: JSON text to and from plain Java values (maps, lists, strings,
 * numbers, booleans) with Jackson. toObject reads the first JSON value of the text and ignores what
 * follows it; null or blank text gives null, text that is not JSON raises IllegalArgumentException.
 */
package kd.bos.isc.util.misc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toString(Object value, boolean pretty) {
        try {
            return pretty ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value)
                    : MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
    }

    public static Object toObject(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, Object.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
    }
}
