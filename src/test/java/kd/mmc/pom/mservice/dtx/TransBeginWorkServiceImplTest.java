/*
 * Checks the step that releases and then starts production orders: all orders are released before
 * any is started, and the caller's OperateOption goes on with ignoreHasWorkBill set. Unknown ids
 * or a missing entity name do nothing. A failed release ends the step before starting and is
 * rethrown with BIZ_FAILURE.
 */
package kd.mmc.pom.mservice.dtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.stub.DataStore;

/** Orders released and started by the eventual-consistency step. */
class TransBeginWorkServiceImplTest {

    @BeforeEach
    void load() {
        DataStore.reset();
        // MO-1 and MO-2 are at bill status C; MO-3 at B is the order whose release fails.
        DataStore.load("""
                {"entities": {"pom_mftorder": [{"id": 1, "billno": "MO-1", "billstatus": "C"},
                                               {"id": 2, "billno": "MO-2", "billstatus": "C"},
                                               {"id": 3, "billno": "MO-3", "billstatus": "B"}]}}
                """);
    }

    /**
     * Joins the log as operation:billid in write order, which shows the order of the steps.
     */
    private static String operations() {
        return DataStore.records("bos_operatelog").stream()
                .map(log -> log.getString("operation") + ":" + log.getString("billid"))
                .collect(Collectors.joining(","));
    }

    @Test
    void ordersAreReleasedThenStartedWithTheCallersOption() throws Exception {
        CommonParam param = new CommonParam();
        OperateOption option = OperateOption.create();
        param.put("ids", List.of(1L, 2L));
        param.put("entityName", "pom_mftorder");
        param.put("operation", option);
        assertNull(new TransBeginWorkServiceImpl().execute(param, null));
        // Both releases come before either start, so each step runs over the whole batch.
        assertEquals("release:1,release:2,start:1,start:2", operations());
        // The option is the caller's own object, so the variable set on it can be read here
        // afterwards.
        assertEquals("true", option.getVariableValue("ignoreHasWorkBill"));
    }

    @Test
    void unknownOrdersOrNoEntityDoNothing() throws Exception {
        CommonParam param = new CommonParam();
        param.put("ids", List.of(404L));
        param.put("entityName", "pom_mftorder");
        param.put("operation", OperateOption.create());
        new TransBeginWorkServiceImpl().execute(param, null);
        // The same param is reused: the ids change and entityName is removed for the second case.
        param.put("ids", List.of(1L));
        param.remove("entityName");
        new TransBeginWorkServiceImpl().execute(param, null);
        // Neither call writes a log entry.
        assertEquals("", operations());
    }

    @Test
    void aFailedReleaseStopsBeforeTheStartAndIsRethrownFlagged() {
        CommonParam param = new CommonParam();
        param.put("ids", List.of(1L, 3L));
        param.put("entityName", "pom_mftorder");
        param.put("operation", OperateOption.create());
        KDBizException ex = assertThrows(KDBizException.class, () -> new TransBeginWorkServiceImpl().execute(param, null));
        assertEquals(KDTXUtils.BIZ_FAILURE, ex.getErrorCode().getCode());
        assertTrue(ex.getMessage().startsWith("release:") && ex.getMessage().contains("MO-3"), ex.getMessage());
        // MO-1 is released but never started, because MO-3's failure ends the step first.
        assertEquals("release:1", operations());
    }
}
