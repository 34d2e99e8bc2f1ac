/*
 * Reads what the unit conversion of a process needs from the process entries (oprentryentity) of
 * the stored sfc_manftech bills: the process unit, the base unit and the conversion between them
 * (numerator / denominator). The result is keyed by process entry id; unknown ids are absent.
 */
package kd.mmc.sfc.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QueryOrderUtil {
    public static Map<Long, Map<String, Object>> getManftechByEntryId(Set<Long> entryIds) {
        Map<Long, Map<String, Object>> manftechs = new HashMap<>(16);
        if (entryIds.isEmpty()) {
            return manftechs;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("sfc_manftech",
            "oprentryentity.oprunit,oprentryentity.oprbaseunit,oprentryentity.oprnumerator,oprentryentity.oprdenominator",
            new QFilter[] {new QFilter("oprentryentity.id", "in", entryIds)});
        for (DynamicObject bill : bills) {
            for (DynamicObject oprentry : bill.getDynamicObjectCollection("oprentryentity")) {
                long entryId = oprentry.getLong("id");
                if (entryIds.contains(entryId)) {
                    Map<String, Object> manftech = new HashMap<>(8);
                    manftech.put("unit", oprentry.get("oprunit"));
                    manftech.put("baseunit", oprentry.get("oprbaseunit"));
                    manftech.put("numerator", oprentry.get("oprnumerator"));
                    manftech.put("denominator", oprentry.get("oprdenominator"));
                    manftechs.put(entryId, manftech);
                }
            }
        }
        return manftechs;
    }
}
