/*
 * Stand-in for the sibling module's formula functions of shop-floor reports: the functions a
 * process activity's formula may call.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class SFCCustFormulaFuntions {
    /** The sum of one field over entry rows, for example sum(bill.sumentry, 'completqty'). */
    public BigDecimal sum(Iterable<DynamicObject> rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            BigDecimal value = row.getBigDecimal(field);
            total = value == null ? total : total.add(value);
        }
        return total;
    }
}
