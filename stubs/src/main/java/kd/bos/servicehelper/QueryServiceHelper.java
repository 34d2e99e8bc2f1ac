/*
 * Stand-in for the platform's query service over the in-memory data store. queryDataSet yields one
 * row per row of the entry that the selected fields name (or one per record), tests conditions on
 * that entry against that row, and sorts by "field asc|desc". A selected reference gives its id; an
 * empty value read by getLong gives 0, as the database does.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /**
     * algoKey is ignored, and every record of the entity is read and then filtered in memory,
     * unlike the platform, which sends the query to the database.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        String[] fields = selectFields.split(",");
        List<Row> rows = new ArrayList<>();
        for (DynamicObject record : DataStore.query(entity, null)) {
            String entryKey = entryKey(record, fields);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entryKey == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(record.getDynamicObjectCollection(entryKey));
            }
            for (DynamicObject entryRow : entryRows) {
                if (DataStore.matches(record, filters, entryKey, entryRow)) {
                    Map<String, Object> values = new HashMap<>();
                    for (String field : fields) {
                        values.put(field.trim(), read(record, field.trim().split("\\."), entryKey, entryRow));
                    }
                    rows.add(new MapRow(values));
                }
            }
        }
        if (orderBy != null) {
            // Only the first word of orderBy is used as the sort key, whereas the platform hands
            // the whole order clause to the database, where it may list several comma-separated
            // fields.
            String[] order = orderBy.trim().split("\\s+");
            Comparator<Row> comparator = Comparator.comparing(row -> DynamicObject.toDecimal(row.get(order[0])),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return new DataSet(rows);
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.find(entity, pk) != null;
    }

    private static String entryKey(DynamicObject record, String[] fields) {
        for (String field : fields) {
            String first = field.trim().split("\\.")[0];
            if (record.get(first) instanceof DynamicObjectCollection) {
                return first;
            }
        }
        return null;
    }

    private static Object read(DynamicObject record, String[] path, String entryKey, DynamicObject entryRow) {
        Object current = record;
        for (int i = 0; i < path.length && current instanceof DynamicObject; i++) {
            current = i == 0 && path[0].equals(entryKey) ? entryRow : ((DynamicObject) current).get(path[i]);
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    private static class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values.get(field);
        }

        @Override
        public String getString(String field) {
            Object value = values.get(field);
            return value == null ? null : value.toString();
        }

        @Override
        public Long getLong(String field) {
            Object value = values.get(field);
            return value == null ? Long.valueOf(0L) : DynamicObject.toDecimal(value).longValue();
        }
    }
}
