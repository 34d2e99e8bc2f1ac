/*
 * Maps a unit's precisionaccount code to its rounding mode: "1" rounds half up, "2" rounds up
 * (carries) and "3" rounds down (drops); any other code rounds half up.
 */
package kd.mmc.sfc.common.utils;

import java.math.RoundingMode;

public class UnitRateConvertUtil {
    public static RoundingMode getUnitPrecisionAccount(String precisionAccount) {
        if ("2".equals(precisionAccount)) {
            return RoundingMode.UP;
        } else if ("3".equals(precisionAccount)) {
            return RoundingMode.DOWN;
        }
        return RoundingMode.HALF_UP;
    }
}
