/*
 * Stand-in for the host platform: the data-transfer service. doExport writes one line per object,
 * "symbolJSON@ISC@dataJSON" ending in "\n". The symbol JSON holds entityName, entityTitle (the
 * entity's display name), id, number (when the entity has one) and isRef; the data JSON is the
 * entity handler's objectToJson, after its beforeExport, with any raw line breaks taken out.
 * Objects the filter rejects are skipped. Before each main object, every record it references
 * (base data values in its fields and in the rows of its entries, not through the handler's
 * excludedFields) is loaded in full and written as a reference line (isRef true), after the
 * records that it references in turn; each record is written as a reference at most once per
 * export, and not when it was already written as a main object.
 */
package kd.bos.isc.service.dts;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.isc.service.dts.bean.IscDtsSymbol;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataTranferService {

    private static final String SEPARATOR = "@ISC@";

    private final DataTranferServiceConfig cfg;

    protected DataTranferService(DataTranferServiceConfig cfg) {
        this.cfg = cfg;
    }

    public void doExport(List<DynamicObject> objects, Writer writer) throws IOException {
        Set<String> mains = new HashSet<>();
        Set<String> refs = new HashSet<>();
        for (DynamicObject obj : objects) {
            if (obj == null || !isValid(obj) || mains.contains(key(obj))) {
                continue;
            }
            mains.add(key(obj));
            writeReferences(obj, obj, mains, refs, writer);
            writeLine(obj, false, writer);
        }
        writer.flush();
    }

    private boolean isValid(DynamicObject obj) {
        DynamicObjectFilter filter = cfg.getFilter();
        return filter == null || filter.isValid(obj);
    }

    private static String key(DynamicObject obj) {
        return obj.getDataEntityType().getName() + '#' + obj.getPkValue();
    }

    /** Walks the fields of row (the record owner itself or one of its entry rows). */
    private void writeReferences(DynamicObject owner, DynamicObject row, Set<String> mains, Set<String> refs,
                                 Writer writer) throws IOException {
        Set<String> excluded = getHandler(owner.getDataEntityType().getName()).excludedFields();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            if (excluded != null && excluded.contains(property.getName())) {
                continue;
            }
            Object value = row.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    writeReferences(owner, entryRow, mains, refs, writer);
                }
            } else if (value instanceof DynamicObject) {
                writeReference((DynamicObject) value, mains, refs, writer);
            }
        }
    }

    private void writeReference(DynamicObject value, Set<String> mains, Set<String> refs, Writer writer)
            throws IOException {
        String entityName = value.getDataEntityType().getName();
        Object pk = value.getPkValue();
        if (pk == null || "0".equals(String.valueOf(pk)) || "".equals(pk) || !isValid(value)) {
            return;
        }
        String key = entityName + '#' + pk;
        if (mains.contains(key) || !refs.add(key) || !QueryServiceHelper.exists(entityName, pk)) {
            return;
        }
        DynamicObject full = BusinessDataServiceHelper.loadSingle(pk, entityName);
        writeReferences(full, full, mains, refs, writer);
        writeLine(full, true, writer);
    }

    private void writeLine(DynamicObject obj, boolean isRef, Writer writer) throws IOException {
        DynamicObjectType type = obj.getDataEntityType();
        String entityName = type.getName();
        DynamicObjectHandler handler = getHandler(entityName);
        handler.beforeExport(obj);
        String data = handler.objectToJson(obj).replace("\r", "").replace("\n", "");
        LocaleString displayName = type.getDisplayName();
        String title = displayName == null || displayName.getLocaleValue() == null ? entityName
                : displayName.getLocaleValue();
        String number = type.getProperties().containsKey("number") ? obj.getString("number") : null;
        IscDtsSymbol symbol = new IscDtsSymbol(entityName, title, obj.getPkValue(), number, isRef);
        writer.write(symbol.toJson());
        writer.write(SEPARATOR);
        writer.write(data);
        writer.write('\n');
    }

    private DynamicObjectHandler getHandler(String entityName) {
        DynamicObjectHandler handler = cfg.getHandler(entityName);
        if (handler == null) {
            throw new IllegalArgumentException("No data transfer handler for entity " + entityName);
        }
        return handler;
    }
}
