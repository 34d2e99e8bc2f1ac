/*
 * Stand-in for the platform's data entity: a record of named values with a type name (its entity),
 * a primary key in "id" and a parent link (an entry row points to the row or bill that owns it).
 * The typed getters convert what is stored, so a number stored as text reads as a number.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject implements IDataEntityBase {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /**
     * An unknown name gives null in this stub, while the platform's DynamicObject throws for a
     * property its entity type does not define.
     */
    public Object get(String name) {
        return values.get(name);
    }

    /**
     * Any name is stored here, whereas the platform rejects a property its entity type lacks.
     */
    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    /** An entry that holds no rows yet is created empty, owned by this record. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection(this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        BigDecimal value = toDecimal(values.get(name));
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String name) {
        BigDecimal value = toDecimal(values.get(name));
        return value == null ? 0 : value.intValue();
    }

    public boolean getBoolean(String name) {
        return toBoolean(values.get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(values.get(name));
    }

    public Date getDate(String name) {
        return toDate(values.get(name));
    }

    public static BigDecimal toDecimal(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format).parse(value.toString());
            } catch (ParseException e) {
                // the next format is tried
            }
        }
        throw new IllegalArgumentException("not a date: " + value);
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
