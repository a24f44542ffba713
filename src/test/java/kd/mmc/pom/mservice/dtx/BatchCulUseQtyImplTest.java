/*
 * Checks the step that recalculates use quantities of component lists for the given order entries:
 * only lists tied to a listed entry change, and nothing changes without the order entity name.
 */
package kd.mmc.pom.mservice.dtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.stub.DataStore;

/** Use quantities of the component lists recalculated for order entries. */
class BatchCulUseQtyImplTest {

    @BeforeEach
    void load() {
        DataStore.reset();
        // Entry 11 has qty 4 and its list CL-1 a use ratio of 2.5; entry 12 with CL-2 is left out
        // of the request.
        DataStore.load("""
                {"entities": {
                  "pom_mftorder": [{"id": 1, "billno": "MO-1", "treeentryentity": [{"id": 11, "qty": 4}, {"id": 12, "qty": 6}]}],
                  "pom_mftstock": [
                    {"id": 21, "billno": "CL-1", "orderentryid": {"id": 11}, "stockentry": [{"useratio": 2.5, "useqty": 0}]},
                    {"id": 22, "billno": "CL-2", "orderentryid": {"id": 12}, "stockentry": [{"useratio": 1, "useqty": 0}]}]}}
                """);
    }

    /**
     * Reads useqty of the first stock entry, the only one each list has.
     */
    private static BigDecimal useQty(long stockId) {
        return DataStore.find("pom_mftstock", stockId).getDynamicObjectCollection("stockentry").get(0).getBigDecimal("useqty");
    }

    @Test
    void useQuantitiesOfTheEntriesAreRecalculated() throws Exception {
        CommonParam param = new CommonParam();
        param.put("orderEntryIdList", List.of(11L));
        param.put("orderName", "pom_mftorder");
        assertNull(new BatchCulUseQtyImpl().execute(param, null));
        // 4 × 2.5 = 10; compareTo is used because BigDecimal.equals also compares scale, so 10 and
        // 10.0 would differ.
        assertEquals(0, new BigDecimal("10").compareTo(useQty(21)));
        // CL-2 belongs to entry 12, which was not listed, so it stays 0.
        assertEquals(0, BigDecimal.ZERO.compareTo(useQty(22)));
    }

    @Test
    void nothingIsRecalculatedWithoutAnOrderName() throws Exception {
        CommonParam param = new CommonParam();
        param.put("orderEntryIdList", List.of(11L));
        // Without orderName the call ends with no error and no change.
        new BatchCulUseQtyImpl().execute(param, null);
        assertEquals(0, BigDecimal.ZERO.compareTo(useQty(21)));
    }
}
