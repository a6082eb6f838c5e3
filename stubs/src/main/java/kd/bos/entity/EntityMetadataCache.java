/*
 * Stand-in for the host platform: the cache of entity runtime types, built on first use from the
 * metadata files (see EntityMetadataLoader for where they are and their format).
 */
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private static final Map<String, MainEntityType> REF_TYPES = new ConcurrentHashMap<>();

    /** The full type of an entity; throws when the entity has no metadata. */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = EntityMetadataLoader.buildEntityType(number);
            if (type == null) {
                throw new IllegalArgumentException("No metadata for entity \"" + number + "\"");
            }
            MainEntityType old = TYPES.putIfAbsent(number, type);
            if (old != null) {
                type = old;
            }
        }
        return type;
    }

    /**
     * The type a reference field to the entity holds: its primary key and the listed properties
     * (its plain fields when refProps is null). Throws when the entity has no metadata.
     */
    public static MainEntityType getRefEntityType(String number, List<String> refProps) {
        String key = number + (refProps == null ? "" : "|" + String.join(",", refProps));
        MainEntityType type = REF_TYPES.get(key);
        if (type == null) {
            type = EntityMetadataLoader.buildRefEntityType(number, refProps);
            if (type == null) {
                throw new IllegalArgumentException("No metadata for entity \"" + number + "\"");
            }
            MainEntityType old = REF_TYPES.putIfAbsent(key, type);
            if (old != null) {
                type = old;
            }
        }
        return type;
    }

    /** True when the entity has a metadata file. */
    public static boolean exists(String number) {
        return EntityMetadataLoader.exists(number);
    }
}
