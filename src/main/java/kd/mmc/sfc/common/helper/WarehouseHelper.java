/*
 * Reads the warehouses (bd_warehouse) that belong to an inventory org.
 */
package kd.mmc.sfc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WarehouseHelper {
    /**
     * Loads only the id field of every bd_warehouse whose org equals orgId and copies those ids,
     * in load order, into an array of the same length. An org with no warehouses gives an empty
     * array.
     */
    public static Long[] getAllWarehouseIDs(long orgId) {
        DynamicObject[] warehouses = BusinessDataServiceHelper.load("bd_warehouse", "id",
            new QFilter[] {new QFilter("org", "=", orgId)});
        Long[] ids = new Long[warehouses.length];
        for (int i = 0; i < warehouses.length; i++) {
            ids[i] = warehouses[i].getLong("id");
        }
        return ids;
    }
}
