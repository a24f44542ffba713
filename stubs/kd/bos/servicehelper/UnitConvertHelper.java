/*
 * Stand-in for the ERP platform: converts a quantity between units with a unit-conversion record,
 * a record of entity bd_measureunitconv with material (0 or absent for a general conversion),
 * srcunit, destunit, numerator and denominator: qty in destunit = qty * numerator / denominator.
 * The material's own record is used first, then a general one.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.Values;

public final class UnitConvertHelper {

    private static final String UNIT_CONVERSION = "bd_measureunitconv";

    private UnitConvertHelper() {
    }

    /**
     * The quantity in srcUnitId converted to destUnitId, or null with the reason appended to
     * message when no conversion record fits. The same unit gives the quantity unchanged.
     */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long destUnitId, Long srcUnitId, Long materialId,
            StringBuilder message) {
        if (Values.looseEquals(srcUnitId, destUnitId)) {
            return qty;
        }
        DynamicObject conversion = find(materialId, srcUnitId, destUnitId);
        if (conversion == null) {
            conversion = find(0L, srcUnitId, destUnitId);
        }
        if (conversion == null) {
            message.append("No unit conversion from unit ").append(srcUnitId).append(" to unit ").append(destUnitId)
                    .append(" for material ").append(materialId).append('.');
            return null;
        }
        return qty.multiply(conversion.getBigDecimal("numerator"))
                .divide(conversion.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }

    private static DynamicObject find(Long materialId, Long srcUnitId, Long destUnitId) {
        for (DynamicObject record : DataStore.records(UNIT_CONVERSION)) {
            Long material = Values.toLong(record.get("material"));
            if (Values.looseEquals(material == null ? 0L : material, materialId)
                    && Values.looseEquals(record.get("srcunit"), srcUnitId)
                    && Values.looseEquals(record.get("destunit"), destUnitId)) {
                return record;
            }
        }
        return null;
    }
}
