/*
 * Array schema that wraps an element schema. It copies the element's name, description, required
 * flag, default, example and extConfig, but takes type ARRAY. Conversion in both directions runs
 * the element schema on each item. The type name and complexity are derived from the element.
 */
package kd.bos.open.v3.core.model.schema;

import java.util.ArrayList;
import java.util.List;

public class ListSchema extends Schema {

    private Schema elementSchema;

    public ListSchema(Schema elementSchema) {
        super(elementSchema.name, elementSchema.desc, SchemaType.ARRAY, elementSchema.isRequired, elementSchema.defaultValue,
                elementSchema.example, elementSchema.extConfig);
        this.elementSchema = elementSchema;
    }

    @Override
    protected Object forJson(Object value) {
        if(value == null) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        // Iterables and Object arrays are mapped item by item, and null results are kept. Any
        // other value, including a primitive array, is treated as a single item.
        if(value instanceof Iterable) {
            for (Object o:((Iterable<?>) value)) {
                list.add(elementSchema.convertForJson(o));
            }
        } else if (value instanceof Object[]) {
            for (Object o:((Object[]) value)) {
                list.add(elementSchema.convertForJson(o));
            }
        } else {
            // A lone value whose conversion is null yields an empty list rather than [null].
            Object converted = elementSchema.convertForJson(value);
            if(converted != null) {
                list.add(converted);
            }
        }
        return list;
    }

    @Override
    protected Object forRead(Object value) {
        if(value == null) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        if(value instanceof Iterable) {
            for (Object o:((Iterable<?>) value)) {
                list.add(elementSchema.convertForRead(o));
            }
        } else if (value instanceof Object[]) {
            for (Object o:((Object[]) value)) {
                list.add(elementSchema.convertForRead(o));
            }
        } else {
            // As in forJson, a scalar reads into a one-item list, or into an empty list when the
            // element converts to null.
            Object converted = elementSchema.convertForRead(value);
            if(converted != null) {
                list.add(converted);
            }
        }
        return list;
    }

    @Override
    protected Object generateExample() {
        // The example always holds exactly one item: the element schema's example.
        List<Object> list = new ArrayList<>(1);
        list.add(elementSchema.getExample());
        return list;
    }

    public Schema getElementSchema() {
        return elementSchema;
    }

    @Override
    public boolean isComplex() {
        return elementSchema.isComplex();
    }

    @Override
    public String getTypeName() {
        // The element's type name is appended in angle brackets, so nested lists nest the
        // brackets.
        return super.getTypeName() + "<" + elementSchema.getTypeName() + ">";
    }
}
