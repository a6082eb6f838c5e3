/*
 * Stand-in for the host platform: a property holding one plain value (text, number, date,
 * boolean) in one column. Values set on it are converted to its property type, so ids read
 * from JDBC as Integer or BigDecimal land as Long in a Long property, "1"/"true" as Boolean, dates
 * (java.util.Date, LocalDateTime, epoch milliseconds, "yyyy-MM-dd HH:mm:ss") as java.sql.Timestamp.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    private boolean primaryKey;

    private Object defaultValue;

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        super(name, propertyType);
        if (propertyType == Long.class) {
            defaultValue = 0L;
        } else if (propertyType == Integer.class) {
            defaultValue = 0;
        } else if (propertyType == BigDecimal.class) {
            defaultValue = BigDecimal.ZERO;
        } else if (propertyType == Boolean.class) {
            defaultValue = Boolean.FALSE;
        }
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = convert(defaultValue);
    }

    @Override
    public int getDbType() {
        Class<?> t = getPropertyType();
        if (t == Long.class) {
            return Types.BIGINT;
        } else if (t == Integer.class) {
            return Types.INTEGER;
        } else if (t == BigDecimal.class) {
            return Types.DECIMAL;
        } else if (t == Boolean.class) {
            return Types.BOOLEAN;
        } else if (t == Date.class) {
            return Types.TIMESTAMP;
        }
        return Types.VARCHAR;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        super.setValue(dataEntity, convert(value));
    }

    /** Converts a value to this property's type; null stays null. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        Class<?> t = getPropertyType();
        if (t == null || t.isInstance(value) && t != Date.class) {
            return value;
        }
        if (t == Long.class) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            String s = value.toString().trim();
            return s.isEmpty() ? 0L : Long.parseLong(s);
        } else if (t == Integer.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            if (value instanceof Boolean) {
                return ((Boolean) value) ? 1 : 0;
            }
            String s = value.toString().trim();
            return s.isEmpty() ? 0 : Integer.parseInt(s);
        } else if (t == BigDecimal.class) {
            String s = value.toString().trim();
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } else if (t == Boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String s = value.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (t == String.class) {
            if (value instanceof ILocaleString) {
                return ((ILocaleString) value).getLocaleValue();
            }
            return value.toString();
        } else if (t == Date.class) {
            if (value instanceof Timestamp) {
                return value;
            }
            if (value instanceof Date) {
                return new Timestamp(((Date) value).getTime());
            }
            if (value instanceof LocalDateTime) {
                return Timestamp.valueOf((LocalDateTime) value);
            }
            if (value instanceof LocalDate) {
                return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
            }
            if (value instanceof Number) {
                return new Timestamp(((Number) value).longValue());
            }
            String s = value.toString().trim();
            if (s.isEmpty()) {
                return null;
            }
            if (s.length() == 10) {
                return Timestamp.valueOf(s + " 00:00:00");
            }
            if (s.endsWith("Z")) {
                s = s.substring(0, s.length() - 1);
            }
            return Timestamp.valueOf(s.replace('T', ' '));
        }
        return value;
    }
}
