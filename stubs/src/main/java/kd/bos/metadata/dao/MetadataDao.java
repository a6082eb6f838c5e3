/*
 * Stand-in for the host platform: reads designer metadata. Entity metadata is built from the
 * same metadata files as the runtime types (see kd.bos.entity.EntityMetadataLoader); the id of
 * an entity's metadata is its number. Only entity metadata exists here.
 */
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataLoader;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

    private static final Map<String, EntityMetadata> CACHE = new ConcurrentHashMap<>();

    /** The metadata id of the entity with this number, or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        if (category == MetaCategory.Entity && EntityMetadataLoader.exists(number)) {
            return number;
        }
        return null;
    }

    /** The runtime designer metadata with this id, or null when there is none. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        if (category != MetaCategory.Entity || id == null) {
            return null;
        }
        EntityMetadata meta = CACHE.get(id);
        if (meta == null) {
            meta = EntityMetadata.build(id, EntityMetadataLoader.getDefinition(id));
            if (meta == null) {
                return null;
            }
            CACHE.putIfAbsent(id, meta);
        }
        return meta;
    }
}
