/*
 * Stand-in for the platform's save service: each record is stored in the in-memory data store. A
 * bill number that another record of the same entity holds is refused, as the platform does.
 */
package kd.bos.servicehelper.operation;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class SaveServiceHelper {
    public static Object save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Object billno = record.get("billno");
            for (DynamicObject other : DataStore.query(record.getEntityName(), new QFilter("billno", "=", billno).toArray())) {
                if (billno != null && !Objects.equals(other.getPkValue(), record.getPkValue())) {
                    throw new KDBizException("billno " + billno + " is already used");
                }
            }
            DataStore.save(record);
        }
        return records;
    }
}
