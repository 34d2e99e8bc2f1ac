/*
 * Stand-in for the platform's database: an in-memory set of records per entity, filled by the form
 * host's data command and by saves. Readers get copies, so nothing changes here until a save. A
 * save gives new records and entry rows fresh long ids, and rows their seq. A transaction keeps a snapshot that a
 * rollback puts back.
 */
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static Map<String, Map<String, DynamicObject>> tables = new HashMap<>();
    private static final Deque<Map<String, Map<String, DynamicObject>>> snapshots = new ArrayDeque<>();
    private static long nextId = 100001L;

    public static void clear() {
        tables = new HashMap<>();
        snapshots.clear();
        nextId = 100001L;
    }

    public static long newId() {
        return nextId++;
    }

    /** Stores a copy of the record under its entity; a record or row without an id gets one. */
    public static void save(DynamicObject record) {
        giveIds(record);
        tables.computeIfAbsent(record.getEntityName(), k -> new LinkedHashMap<>())
            .put(record.getPkValue().toString(), OrmUtils.copy(record));
    }

    private static void giveIds(DynamicObject record) {
        Object id = record.getPkValue();
        if (id == null || "0".equals(id.toString())) {
            record.getValues().put("id", newId());
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int i = 0; i < rows.size(); i++) {
                    giveIds(rows.get(i));
                    rows.get(i).getValues().putIfAbsent("seq", i + 1);
                }
            }
        }
    }

    public static DynamicObject find(String entity, Object pk) {
        DynamicObject record = pk == null ? null : table(entity).get(pk.toString());
        return record == null ? null : OrmUtils.copy(record);
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (matches(record, filters, null, null)) {
                result.add(OrmUtils.copy(record));
            }
        }
        return result;
    }

    public static boolean matches(DynamicObject record, QFilter[] filters, String entryKey, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record, entryKey, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Map<String, DynamicObject> table(String entity) {
        return tables.getOrDefault(entity, new LinkedHashMap<>());
    }

    public static void begin() {
        Map<String, Map<String, DynamicObject>> snapshot = new HashMap<>();
        tables.forEach((entity, records) -> snapshot.put(entity, new LinkedHashMap<>(records)));
        snapshots.push(snapshot);
    }

    public static void end(boolean rollback) {
        Map<String, Map<String, DynamicObject>> snapshot = snapshots.pop();
        if (rollback) {
            tables = snapshot;
        }
    }
}
