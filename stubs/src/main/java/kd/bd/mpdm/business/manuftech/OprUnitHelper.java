/*
 * Stand-in for the sibling module's process unit helper: it converts a quantity in a process's
 * unit into its base unit, with the conversion that QueryOrderUtil.getManftechByEntryId gives for
 * that process entry (numerator / denominator, rounded half up to the base unit's precision). A
 * process that is not known, or has no conversion, keeps the quantity as it is.
 */
package kd.bd.mpdm.business.manuftech;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OprUnitHelper {
    public static BigDecimal getBaseQty(Map<String, Object> manftech, BigDecimal qty) {
        if (manftech == null || manftech.get("numerator") == null || manftech.get("denominator") == null) {
            return qty;
        }
        BigDecimal numerator = DynamicObject.toDecimal(manftech.get("numerator"));
        BigDecimal denominator = DynamicObject.toDecimal(manftech.get("denominator"));
        DynamicObject baseUnit = (DynamicObject) manftech.get("baseunit");
        int precision = baseUnit == null ? qty.scale() : baseUnit.getInt("precision");
        return qty.multiply(numerator).divide(denominator, precision, RoundingMode.HALF_UP);
    }
}
