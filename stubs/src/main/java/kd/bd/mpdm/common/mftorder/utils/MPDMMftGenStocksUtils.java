/*
 * Stand-in for the sibling module's stock helper: the owner orgs of an inventory org, from the
 * stored org relations (bos_org_biz_relation) of view "owner".
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MPDMMftGenStocksUtils {
    public static List<Object> getOwners(Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("view", "=", "owner"));
        List<Object> owners = new ArrayList<>();
        for (DynamicObject relation : BusinessDataServiceHelper.load("bos_org_biz_relation", "toorg", filter.toArray())) {
            owners.add(relation.getLong("toorg"));
        }
        return owners;
    }
}
