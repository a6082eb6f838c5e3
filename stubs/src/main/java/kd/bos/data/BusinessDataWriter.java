/*
 * Stand-in for the host platform: writes records to the database, in the storage layout that
 * BusinessDataReader reads. A record or entry row without a key gets a new id (kd.bos.id.ID); a
 * record whose key is stored is updated, otherwise inserted. Entry rows are numbered (seq) in
 * collection order; stored rows that are no longer in the collection are deleted, with their
 * sub-entries, unless rows are only being appended. On a header the creator, create time,
 * modifier and modify time fields (where the entity has them) are filled. Runs in the current
 * transaction (see TX.required).
 */
package kd.bos.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.JdbcSupport;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.id.ID;

public class BusinessDataWriter {

    /** Saves the records (headers) with their entries in one transaction. */
    public static void save(DynamicObject[] objects, boolean appendEntryRows) {
        try (TXHandle tx = TX.required()) {
            try {
                // Every call in this stub opens the connection on the fixed "basedata" route,
                // whatever the entity, and delete and update do the same; the host platform takes
                // the database route from the entity's metadata.
                Connection cn = TX.getConnection("basedata", false);
                Timestamp now = new Timestamp(System.currentTimeMillis());
                for (DynamicObject obj : objects) {
                    saveHeader(cn, obj, now, appendEntryRows);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** Deletes the records with the keys, their entries and sub-entries; returns how many records were deleted. */
    public static int delete(DynamicObjectType type, Collection<Object> pks) {
        try (TXHandle tx = TX.required()) {
            try {
                Connection cn = TX.getConnection("basedata", false);
                List<Object> keys = new ArrayList<>();
                for (Object pk : pks) {
                    if (!BusinessDataReader.isEmptyKey(pk)) {
                        keys.add(BusinessDataReader.convertKey(type, pk));
                    }
                }
                return deleteRows(cn, type, keys);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** Writes one field of a stored record (its column only). */
    public static void update(DynamicObjectType type, Object pk, DynamicProperty property, Object value) {
        DynamicObject probe = new DynamicObject(type);
        property.setValue(probe, value);
        Object columnValue = property instanceof DynamicComplexProperty
                ? referencedId(probe, (DynamicComplexProperty) property) : toColumnValue(property.getValue(probe));
        List<Object> values = new ArrayList<>(2);
        values.add(columnValue);
        values.add(BusinessDataReader.convertKey(type, pk));
        String sql = "UPDATE " + type.getAlias() + " SET " + property.getAlias() + " = ? WHERE "
                + BusinessDataReader.pkColumn(type) + " = ?";
        try (TXHandle tx = TX.required()) {
            try {
                update(TX.getConnection("basedata", false), sql, values);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void saveHeader(Connection cn, DynamicObject obj, Timestamp now, boolean appendEntryRows) {
        DynamicObjectType type = obj.getDataEntityType();
        boolean isNew = ensureKey(obj) || !exists(cn, type, obj.getPkValue());
        fillAuditFields(obj, isNew, now);
        writeRow(cn, obj, null, null, isNew);
        saveCollections(cn, obj, appendEntryRows);
    }

    /** Gives the record a new key when it has none; true when it did. */
    private static boolean ensureKey(DynamicObject obj) {
        ISimpleProperty pk = obj.getDataEntityType().getPrimaryKey();
        if (pk == null) {
            throw new IllegalArgumentException("entity type " + obj.getDataEntityType().getName() + " has no primary key");
        }
        if (!BusinessDataReader.isEmptyKey(obj.getPkValue())) {
            return false;
        }
        Class<?> keyType = pk.getPropertyType();
        pk.setValue(obj, keyType == String.class ? ID.genStringId() : (Object) ID.genLongId());
        return true;
    }

    private static void fillAuditFields(DynamicObject obj, boolean isNew, Timestamp now) {
        RequestContext ctx = RequestContext.get();
        long userId = ctx == null ? 0L : ctx.getCurrUserId();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof CreateDateProp) {
                if (isNew || property.getValue(obj) == null) {
                    property.setValue(obj, now);
                }
            } else if (property instanceof ModifyDateProp) {
                property.setValue(obj, now);
            } else if (property instanceof CreaterProp && userId != 0L) {
                if (isNew || BusinessDataReader.isEmptyKey(referencedId(obj, (DynamicComplexProperty) property))) {
                    setUser(obj, (DynamicComplexProperty) property, userId);
                }
            } else if (property instanceof ModifierProp && userId != 0L) {
                setUser(obj, (DynamicComplexProperty) property, userId);
            }
        }
    }

    private static void setUser(DynamicObject obj, DynamicComplexProperty property, long userId) {
        DynamicObject[] users = new DynamicObject[0];
        try {
            if (property.getComplexType() != null) {
                users = BusinessDataReader.load(new Object[]{userId}, property.getComplexType(), false);
            }
        } catch (IllegalArgumentException e) {
            // the user entity has no metadata: only the id is kept
        }
        property.setValue(obj, users.length > 0 ? users[0] : (Object) userId);
    }

    private static void saveCollections(Connection cn, DynamicObject owner, boolean appendEntryRows) {
        for (IDataEntityProperty property : owner.getDataEntityType().getProperties()) {
            if (!BusinessDataReader.isStoredCollection(property)) {
                continue;
            }
            DynamicCollectionProperty collection = (DynamicCollectionProperty) property;
            DynamicObjectType itemType = collection.getItemType();
            String parentColumn = BusinessDataReader.parentColumn(collection);
            List<DynamicObject> rows = owner.getDynamicObjectCollection(collection);
            Set<Object> stored = new HashSet<>(selectKeys(cn, itemType, parentColumn, owner.getPkValue()));
            Set<Object> kept = new HashSet<>();
            boolean hasSeq = itemType.getProperty("seq") != null;
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (hasSeq && !appendEntryRows) {
                    row.set("seq", i + 1);
                }
                ensureKey(row);
                kept.add(row.getPkValue());
            }
            if (appendEntryRows && hasSeq) {
                int next = maxSeq(cn, itemType, parentColumn, owner.getPkValue());
                for (DynamicObject row : rows) {
                    if (!stored.contains(row.getPkValue())) {
                        row.set("seq", ++next);
                    }
                }
            }
            if (!appendEntryRows) {
                List<Object> removed = new ArrayList<>();
                for (Object key : stored) {
                    if (!kept.contains(key)) {
                        removed.add(key);
                    }
                }
                deleteRows(cn, itemType, removed);
            }
            for (DynamicObject row : rows) {
                writeRow(cn, row, parentColumn, owner.getPkValue(), !stored.contains(row.getPkValue()));
                saveCollections(cn, row, appendEntryRows);
            }
        }
    }

    /** Inserts or updates one row; parentColumn/parentId are given for entry and collection rows. */
    private static void writeRow(Connection cn, DynamicObject obj, String parentColumn, Object parentId, boolean insert) {
        DynamicObjectType type = obj.getDataEntityType();
        String pkColumn = BusinessDataReader.pkColumn(type);
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property == type.getPrimaryKey()) {
                continue;
            }
            if (BusinessDataReader.isStoredSimple(property)) {
                columns.add(property.getAlias());
                values.add(toColumnValue(property.getValue(obj)));
            } else if (BusinessDataReader.isStoredReference(property)) {
                columns.add(property.getAlias());
                values.add(referencedId(obj, (DynamicComplexProperty) property));
            }
        }
        if (parentColumn != null) {
            columns.add(parentColumn);
            values.add(parentId);
        }
        StringBuilder sql = new StringBuilder();
        if (insert) {
            sql.append("INSERT INTO ").append(type.getAlias()).append(" (").append(pkColumn);
            for (String column : columns) {
                sql.append(", ").append(column);
            }
            sql.append(") VALUES (?");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(", ?");
            }
            sql.append(')');
            values.add(0, obj.getPkValue());
        } else {
            if (columns.isEmpty()) {
                return;
            }
            sql.append("UPDATE ").append(type.getAlias()).append(" SET ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
            }
            sql.append(" WHERE ").append(pkColumn).append(" = ?");
            values.add(obj.getPkValue());
        }
        update(cn, sql.toString(), values);
    }

    private static Object referencedId(DynamicObject obj, DynamicComplexProperty property) {
        if (property.getRefIdProp() != null) {
            Object id = property.getRefIdProp().getValue(obj);
            if (!BusinessDataReader.isEmptyKey(id)) {
                return id;
            }
        }
        Object ref = obj.getDataStorageValue(property.getName());
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getPkValue();
        }
        return property.getRefIdProp() != null ? property.getRefIdProp().getValue(obj) : null;
    }

    /**
     * A multi-language text is reduced here to the current language's text and written into the
     * field's own column, so the other languages are not stored. The host platform keeps each
     * language's text in a separate per-language table.
     */
    private static Object toColumnValue(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    /** Deletes rows of the type by key, after deleting the rows of its collections below them. */
    private static int deleteRows(Connection cn, DynamicObjectType type, List<Object> keys) {
        if (keys.isEmpty()) {
            return 0;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (BusinessDataReader.isStoredCollection(property)) {
                DynamicCollectionProperty collection = (DynamicCollectionProperty) property;
                DynamicObjectType itemType = collection.getItemType();
                String parentColumn = BusinessDataReader.parentColumn(collection);
                List<Object> children = new ArrayList<>();
                for (Object key : keys) {
                    children.addAll(selectKeys(cn, itemType, parentColumn, key));
                }
                deleteRows(cn, itemType, children);
            }
        }
        int count = 0;
        String sql = "DELETE FROM " + type.getAlias() + " WHERE " + BusinessDataReader.pkColumn(type) + " = ?";
        for (Object key : keys) {
            List<Object> values = new ArrayList<>(1);
            values.add(key);
            count += update(cn, sql, values);
        }
        return count;
    }

    private static boolean exists(Connection cn, DynamicObjectType type, Object pk) {
        String sql = "SELECT 1 FROM " + type.getAlias() + " WHERE " + BusinessDataReader.pkColumn(type) + " = ?";
        List<Object> values = new ArrayList<>(1);
        values.add(pk);
        return !query(cn, sql, values).isEmpty();
    }

    private static List<Object> selectKeys(Connection cn, DynamicObjectType type, String parentColumn, Object parentId) {
        String sql = "SELECT " + BusinessDataReader.pkColumn(type) + " FROM " + type.getAlias() + " WHERE "
                + parentColumn + " = ?";
        List<Object> values = new ArrayList<>(1);
        values.add(parentId);
        List<Object> keys = new ArrayList<>();
        for (Object key : query(cn, sql, values)) {
            keys.add(BusinessDataReader.convertKey(type, key));
        }
        return keys;
    }

    private static int maxSeq(Connection cn, DynamicObjectType type, String parentColumn, Object parentId) {
        String sql = "SELECT MAX(fseq) FROM " + type.getAlias() + " WHERE " + parentColumn + " = ?";
        List<Object> values = new ArrayList<>(1);
        values.add(parentId);
        List<Object> result = query(cn, sql, values);
        return result.isEmpty() || result.get(0) == null ? 0 : ((Number) result.get(0)).intValue();
    }

    /** The first column of every row. */
    private static List<Object> query(Connection cn, String sql, List<Object> values) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            JdbcSupport.bind(ps, values, null);
            try (ResultSet rs = ps.executeQuery()) {
                List<Object> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getObject(1));
                }
                return list;
            }
        } catch (SQLException e) {
            throw JdbcSupport.wrap(e, sql);
        }
    }

    private static int update(Connection cn, String sql, List<Object> values) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            JdbcSupport.bind(ps, values, null);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw JdbcSupport.wrap(e, sql);
        }
    }
}
