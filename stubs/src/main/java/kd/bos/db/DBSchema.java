/*
 * Stand-in for the host platform: creates the database tables at start. First it runs every
 * classpath resource sql/open_tables.sql (the project's tables that only raw SQL touches), then it
 * creates the tables of every entity metadata file: the header table (the type's alias) with the
 * key column, one column per stored field (the field's alias; base data columns hold the
 * referenced id), and the tables of entries, sub-entries and multi-select base data with their
 * parent column (fid, or fentryid for a sub-entry). Existing tables get the columns they lack, so
 * entities sharing a table and repeated starts work.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityMetadataLoader;
import kd.bos.entity.property.SubEntryProp;

public final class DBSchema {

    public static final String SQL_RESOURCE = "sql/open_tables.sql";

    private DBSchema() {
    }

    public static synchronized void createAll() {
        try (Connection cn = JdbcSupport.openConnection(); Statement st = cn.createStatement()) {
            runSqlResources(st);
            for (String number : EntityMetadataLoader.listEntityNumbers()) {
                createTables(st, EntityMetadataCache.getDataEntityType(number), null, null);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot create the tables: " + e.getMessage(), e);
        }
    }

    private static void runSqlResources(Statement st) throws SQLException {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = (cl != null ? cl : DBSchema.class.getClassLoader()).getResources(SQL_RESOURCE);
            while (urls.hasMoreElements()) {
                String text;
                try (InputStream in = urls.nextElement().openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                StringBuilder sql = new StringBuilder();
                for (String line : text.split("\r?\n")) {
                    String trimmed = line.trim();
                    if (!trimmed.startsWith("--")) {
                        sql.append(line).append('\n');
                    }
                }
                for (String statement : sql.toString().split(";")) {
                    if (!statement.trim().isEmpty()) {
                        st.execute(statement);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SQL_RESOURCE + ": " + e.getMessage(), e);
        }
    }

    private static void createTables(Statement st, DynamicObjectType type, String parentColumn, String parentType)
            throws SQLException {
        String table = type.getAlias();
        if (table == null || table.isEmpty()) {
            return;
        }
        ISimpleProperty pk = type.getPrimaryKey();
        String pkColumn = pk == null ? "fid" : pk.getAlias();
        st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + pkColumn + " " + columnType(pk == null ? Long.class
                : pk.getPropertyType()) + " NOT NULL PRIMARY KEY)");
        Map<String, String> columns = new LinkedHashMap<>();
        if (parentColumn != null) {
            columns.put(parentColumn, parentType);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            String column = property.getAlias();
            if (property == pk || column == null || column.isEmpty() || property.isDbIgnore()
                    || property instanceof DynamicCollectionProperty) {
                continue;
            }
            if (property instanceof DynamicComplexProperty) {
                DynamicComplexProperty reference = (DynamicComplexProperty) property;
                columns.putIfAbsent(column, reference.getRefIdProp() == null ? "BIGINT"
                        : columnType(reference.getRefIdProp().getPropertyType()));
            } else if (property instanceof ISimpleProperty) {
                columns.putIfAbsent(column, columnType(property.getPropertyType()));
            }
        }
        for (Map.Entry<String, String> column : columns.entrySet()) {
            st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column.getKey() + " " + column.getValue());
        }
        if (parentColumn != null) {
            st.execute("CREATE INDEX IF NOT EXISTS idx_" + table + "_" + parentColumn + " ON " + table + " (" + parentColumn + ")");
        }
        String keyType = columnType(pk == null ? Long.class : pk.getPropertyType());
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty && !(property instanceof DynamicLocaleProperty)
                    && !property.isDbIgnore()) {
                DynamicCollectionProperty collection = (DynamicCollectionProperty) property;
                createTables(st, collection.getItemType(), collection instanceof SubEntryProp ? "fentryid" : "fid", keyType);
            }
        }
    }

    private static String columnType(Class<?> type) {
        if (type == Long.class) {
            return "BIGINT";
        } else if (type == Integer.class) {
            return "INT";
        } else if (type == BigDecimal.class) {
            return "DECIMAL(38,10)";
        } else if (type == Boolean.class) {
            return "BOOLEAN";
        } else if (type != null && Date.class.isAssignableFrom(type)) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }
}
