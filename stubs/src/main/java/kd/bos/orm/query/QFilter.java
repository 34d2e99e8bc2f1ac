/*
 * Stand-in for the platform's query filter: a property, a compare and a value, joined with other
 * filters by and/or (both change the receiver). It is tested against a stored record: a dotted
 * property goes through references and entry rows (a record matches when one of its rows does), a
 * reference compares by its primary key, and values compare by text, so 5, 5L and "5" are equal.
 * Against a yes/no value, true matches "1" and 1, and false matches "0", 0 and no value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean test(DynamicObject record) {
        return test(record, null, null);
    }

    /** An entry row may be bound: the property path through that entry then reads only that row. */
    public boolean test(DynamicObject record, String entryKey, DynamicObject entryRow) {
        boolean result = matchPath(record, property.split("\\."), 0, entryKey, entryRow);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(record, entryKey, entryRow);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matchPath(Object current, String[] path, int index, String entryKey, DynamicObject entryRow) {
        if (index == path.length) {
            return compare(current);
        }
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                if (matchPath(row, path, index, entryKey, entryRow)) {
                    return true;
                }
            }
            return false;
        }
        if (!(current instanceof DynamicObject)) {
            return matchPath(null, path, path.length, entryKey, entryRow);
        }
        if (index == 0 && entryRow != null && path[0].equals(entryKey)) {
            return matchPath(entryRow, path, 1, entryKey, entryRow);
        }
        return matchPath(((DynamicObject) current).get(path[index]), path, index + 1, entryKey, entryRow);
    }

    private boolean compare(Object found) {
        Object actual = found instanceof DynamicObject ? ((DynamicObject) found).getPkValue() : found;
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "like":
                return actual != null && Pattern.matches(likePattern(), actual.toString());
            case ">":
                return order(actual) > 0;
            case ">=":
                return order(actual) >= 0;
            case "<":
                return actual != null && order(actual) < 0;
            case "<=":
                return actual != null && order(actual) <= 0;
            // Any compare not listed above throws here, including "is null" and "is not null",
            // which the platform's filter accepts.
            default:
                throw new IllegalArgumentException("compare not supported: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private String likePattern() {
        StringBuilder pattern = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            pattern.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return pattern.toString();
    }

    private int order(Object actual) {
        if (actual == null) {
            return -1;
        }
        try {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString()));
        } catch (NumberFormatException e) {
            return actual.toString().compareTo(value.toString());
        }
    }

    static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
