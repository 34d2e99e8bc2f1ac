/*
 * Stand-in for the platform's object copier: a deep copy of a record and its entry rows, with no
 * parent; referenced records are shared, not copied.
 */
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;

public class OrmUtils {
    public static Object clone(IDataEntityBase dataEntity, boolean onlyDbProperty, boolean withPk) {
        return copy((DynamicObject) dataEntity);
    }

    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getEntityName());
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(target);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row));
                }
                value = rows;
            }
            target.getValues().put(entry.getKey(), value);
        }
        return target;
    }
}
