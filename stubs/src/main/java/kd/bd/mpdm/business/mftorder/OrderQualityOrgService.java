/*
 * Stand-in for the sibling module's quality-org service: the ids of the orgs that the stored org
 * relations (bos_org_biz_relation) tie to an org under a view and a relation type, for example
 * the quality-inspection orgs ("fisqc", "06") of a production org.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderQualityOrgService {
    public static List<Long> queryFisqcRangeList(Long orgId, String viewType, String relationType) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("view", "=", viewType));
        filter.and(new QFilter("reltype", "=", relationType));
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject relation : BusinessDataServiceHelper.load("bos_org_biz_relation", "toorg", filter.toArray())) {
            orgIds.add(relation.getLong("toorg"));
        }
        return orgIds;
    }
}
