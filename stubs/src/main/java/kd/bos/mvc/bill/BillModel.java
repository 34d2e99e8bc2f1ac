/*
 * Stand-in for the platform's bill model: one bill built from the form's layout, with header
 * values, entries, and sub-entries under the current row of their parent entry. setValue converts
 * to the field's type (an emptied int is 0; a reference takes an object or a pk, loaded from the
 * data store; one pk gives one object within a model) and tells every plug-in of the change,
 * except between beginInit and endInit or when the value is unchanged. New rows get ids and a
 * seq; a new bill takes the current user's org.
 */
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.FormLayout;
import kd.bos.orm.query.QFilter;

public class BillModel implements IDataModel {
    private final FormLayout layout;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, DynamicObject> references = new HashMap<>();
    private List<AbstractFormPlugin> plugins = new ArrayList<>();
    private DynamicObject bill;
    private int initLevel;

    public BillModel(FormLayout layout) {
        this.layout = layout;
    }

    public void setPlugins(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public void createNewData() {
        bill = new DynamicObject(layout.getEntity());
        bill.set("id", DataStore.newId());
        fillDefaults(bill, null, false);
        // as on the platform, a new bill's org is the current user's org
        DynamicObject user = DataStore.find("bos_user", RequestContext.get().getCurrUserId());
        if (layout.hasField("org") && user != null && user.getDynamicObject("org") != null) {
            bill.set("org", convert("org", user.getDynamicObject("org").getPkValue()));
        }
    }

    public void load(Object pk) {
        bill = DataStore.find(layout.getEntity(), pk);
        if (bill == null) {
            throw new IllegalArgumentException("no " + layout.getEntity() + " with id " + pk);
        }
        fillDefaults(bill, null, true);
    }

    private void fillDefaults(DynamicObject row, String entry, boolean onlyMissing) {
        for (String field : layout.getFields(entry)) {
            if (onlyMissing && row.get(field) instanceof DynamicObject) {
                // a stored reference is read from the data store, as the platform loads it
                DynamicObject stored = row.getDynamicObject(field);
                Object loaded = reference(layout.getRefEntity(field), stored.getPkValue());
                row.set(field, loaded == null ? reference(layout.getRefEntity(field), stored) : loaded);
            }
            if (onlyMissing && row.get(field) != null) {
                continue;
            }
            Object value = layout.getDefault(field);
            if (value == null) {
                String type = layout.getFieldType(field);
                value = "int".equals(type) ? Integer.valueOf(0) : "decimal".equals(type) ? BigDecimal.ZERO
                    : "bool".equals(type) ? Boolean.FALSE : null;
            }
            row.set(field, convert(field, value));
        }
        if (onlyMissing) {
            for (Map.Entry<String, Object> value : new ArrayList<>(row.getValues().entrySet())) {
                if (layout.isEntry(value.getKey())) {
                    for (DynamicObject child : row.getDynamicObjectCollection(value.getKey())) {
                        fillDefaults(child, value.getKey(), true);
                    }
                }
            }
        }
    }

    @Override
    public Object getValue(String field) {
        String entry = layout.getFieldEntry(field);
        return getValue(field, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String field, int row) {
        DynamicObject target = owner(field, row);
        return target == null ? null : target.get(field);
    }

    @Override
    public void setValue(String field, Object value) {
        String entry = layout.getFieldEntry(field);
        setValue(field, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String field, Object value, int row) {
        DynamicObject target = owner(field, row);
        if (target == null) {
            return;
        }
        Object newValue = convert(field, value);
        Object oldValue = target.get(field);
        if (same(oldValue, newValue)) {
            return;
        }
        target.set(field, newValue);
        if (initLevel == 0) {
            String entry = layout.getFieldEntry(field);
            ChangeData change = new ChangeData(entry == null ? -1 : row, parentRow(entry), oldValue, newValue);
            PropertyChangedArgs args = new PropertyChangedArgs(new DataEntityProperty(field), new ChangeData[] {change});
            for (AbstractFormPlugin plugin : plugins) {
                plugin.propertyChanged(args);
            }
        }
    }

    private DynamicObject owner(String field, int row) {
        String entry = layout.getFieldEntry(field);
        return entry == null ? bill : getEntryRowEntity(entry, row);
    }

    private int parentRow(String entry) {
        String parent = entry == null ? null : layout.getEntryParent(entry);
        return parent == null ? -1 : getEntryCurrentRowIndex(parent);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    private Object convert(String field, Object value) {
        String type = layout.getFieldType(field);
        if (value == null || "".equals(value)) {
            return "int".equals(type) ? Integer.valueOf(0) : null;
        }
        switch (type) {
            case "text":
            case "combo":
                return value.toString();
            case "int":
                return DynamicObject.toDecimal(value).intValue();
            case "long":
                return DynamicObject.toDecimal(value).longValue();
            case "decimal":
                return DynamicObject.toDecimal(value);
            case "bool":
                return DynamicObject.toBoolean(value);
            case "date":
                return DynamicObject.toDate(value);
            default:
                return reference(layout.getRefEntity(field), value);
        }
    }

    private Object reference(String entity, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        if (value instanceof DynamicObject) {
            references.put(entity + ":" + ((DynamicObject) value).getPkValue(), (DynamicObject) value);
            return value;
        }
        String key = entity + ":" + value;
        if (!references.containsKey(key)) {
            DynamicObject record = DataStore.find(entity, value);
            if (record == null) {
                return null;
            }
            references.put(key, record);
        }
        return references.get(key);
    }

    @Override
    public void setItemValueByNumber(String field, String number) {
        List<DynamicObject> records =
            DataStore.query(layout.getRefEntity(field), new QFilter("number", "=", number).toArray());
        setValue(field, records.isEmpty() ? null : records.get(0));
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        String parent = layout.getEntryParent(entry);
        DynamicObject owner = parent == null ? bill : getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(new DataEntityProperty(entry));
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDeleteRow(args);
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    /**
     * The flag is ignored and the same in-memory bill comes back. On the platform the flag says
     * whether entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return bill;
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = new DynamicObject(entry);
        row.set("id", DataStore.newId());
        row.set("seq", rows.size() + 1);
        fillDefaults(row, entry, false);
        rows.add(row);
        int index = rows.size() - 1;
        currentRows.put(entry, index);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(new DataEntityProperty(entry),
            new RowDataEntity[] {new RowDataEntity(index)}, parentRow(entry));
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterAddRow(args);
        }
        return index;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The row last chosen in the entry, or its last row when that one is gone; -1 when empty. */
    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return Math.min(currentRows.getOrDefault(entry, 0), getEntryEntity(entry).size() - 1);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

}
