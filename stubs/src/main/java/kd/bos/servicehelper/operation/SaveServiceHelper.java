/*
 * Stand-in for the platform's save service: each record is stored in the in-memory data store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {
    public static Object save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            DataStore.save(record);
        }
        return records;
    }
}
