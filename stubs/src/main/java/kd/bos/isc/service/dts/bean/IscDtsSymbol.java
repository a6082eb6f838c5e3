/*
 * Stand-in for the host platform: the symbol part of a transferred line, the JSON object before
 * "@ISC@": entityName, entityTitle, id, number and isRef (whether the record was exported as a
 * record referenced by a main one). The export builds it from the record and writes toJson; the
 * import reads it back from that JSON.
 */
package kd.bos.isc.service.dts.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class IscDtsSymbol {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String entityName;

    private final String entityTitle;

    private final Object id;

    private final String number;

    private final boolean ref;

    public IscDtsSymbol(String json) {
        Map<String, Object> data;
        try {
            data = MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
        if (data == null) {
            throw new IllegalArgumentException("Empty data transfer symbol");
        }
        this.entityName = toText(data.get("entityName"));
        this.entityTitle = toText(data.get("entityTitle"));
        this.id = data.get("id");
        this.number = toText(data.get("number"));
        Object isRef = data.get("isRef");
        this.ref = isRef instanceof Boolean ? (Boolean) isRef : Boolean.parseBoolean(String.valueOf(isRef));
    }

    public IscDtsSymbol(String entityName, String entityTitle, Object id, String number, boolean ref) {
        this.entityName = entityName;
        this.entityTitle = entityTitle;
        this.id = id;
        this.number = number;
        this.ref = ref;
    }

    private static String toText(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntityTitle() {
        return entityTitle;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** The isRef value of the symbol's JSON. */
    public boolean isRef() {
        return ref;
    }

    public String toJson() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("entityName", entityName);
        data.put("entityTitle", entityTitle);
        data.put("id", id);
        data.put("number", number);
        data.put("isRef", ref);
        try {
            return MAPPER.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
    }
}
