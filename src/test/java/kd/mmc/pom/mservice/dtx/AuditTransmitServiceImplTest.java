/*
 * Checks which production orders the audit-transmit step sends on: an order goes when its
 * transaction type has audittransmit set and one of its entries passes the entry checks, and the
 * chosen orders are transmitted together. Each transmit is read back from the shared operation log
 * as operation and bill id. A failing transmit comes back as a business exception with the
 * BIZ_FAILURE code.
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
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.stub.DataStore;

/** Orders whose transaction type has audittransmit and a qualifying entry are transmitted. */
class AuditTransmitServiceImplTest {

    @BeforeEach
    void load() {
        DataStore.reset();
        // MO-1 passes by its second entry; MO-2 passes with plan status B; MO-3's type 42 has
        // audittransmit off; each of MO-4's entries carries one blocking value: product type A,
        // plan status C, task status B or biz status B. MO-5 is the only order at bill status A.
        DataStore.load("""
                {"entities": {
                  "mpdm_transactiontype": [{"id": 41, "number": "T-ON", "audittransmit": true},
                                           {"id": 42, "number": "T-OFF", "audittransmit": false}],
                  "pom_mftorder": [
                    {"id": 1, "billno": "MO-1", "billstatus": "C", "transactiontype": {"id": 41, "number": "T-ON"}, "treeentryentity": [
                      {"producttype": "A", "planstatus": "A", "taskstatus": "A", "bizstatus": "A"},
                      {"producttype": "C", "planstatus": "A", "taskstatus": "A", "bizstatus": "A"}]},
                    {"id": 2, "billno": "MO-2", "billstatus": "C", "transactiontype": {"id": 41, "number": "T-ON"}, "treeentryentity": [
                      {"producttype": "C", "planstatus": "B", "taskstatus": "A", "bizstatus": "A"}]},
                    {"id": 3, "billno": "MO-3", "billstatus": "C", "transactiontype": {"id": 42, "number": "T-OFF"}, "treeentryentity": [
                      {"producttype": "C", "planstatus": "A", "taskstatus": "A", "bizstatus": "A"}]},
                    {"id": 4, "billno": "MO-4", "billstatus": "C", "transactiontype": {"id": 41, "number": "T-ON"}, "treeentryentity": [
                      {"producttype": "A", "planstatus": "A", "taskstatus": "A", "bizstatus": "A"},
                      {"producttype": "C", "planstatus": "C", "taskstatus": "A", "bizstatus": "A"},
                      {"producttype": "C", "planstatus": "A", "taskstatus": "B", "bizstatus": "A"},
                      {"producttype": "C", "planstatus": "A", "taskstatus": "A", "bizstatus": "B"}]},
                    {"id": 6, "billno": "MO-6", "billstatus": "C", "transactiontype": {"id": 41, "number": "T-ON", "audittransmit": true},
                     "treeentryentity": [{"producttype": "C", "planstatus": "A", "taskstatus": "A", "bizstatus": "A"}]},
                    {"id": 5, "billno": "MO-5", "billstatus": "A", "transactiontype": {"id": 41, "number": "T-ON"},
                     "treeentryentity": [{"producttype": "C", "planstatus": "A", "taskstatus": "A", "bizstatus": "A"}]}]}}
                """);
    }

    @Test
    void ordersWithAudittransmitAndAQualifyingEntryAreTransmittedInOneOperation() throws Exception {
        CommonParam param = new CommonParam();
        // MO-6's type reference already carries audittransmit
        param.put("ids", List.of(1L, 2L, 3L, 4L, 6L));
        param.put("entityName", "pom_mftorder");
        // Success returns null, so the outcome is read from the log.
        assertNull(new AuditTransmitServiceImpl().execute(param, null));
        // Orders 3 and 4 are left out without an error, and the rest appear in request order.
        assertEquals("transmit:1,transmit:2,transmit:6", DataStore.records("bos_operatelog").stream()
                .map(log -> log.getString("operation") + ":" + log.getString("billid"))
                .collect(Collectors.joining(",")));
    }

    @Test
    void aFailedTransmitIsRethrownFlagged() {
        CommonParam param = new CommonParam();
        // MO-1 would pass, but MO-5 is still at bill status A and its transmit fails.
        param.put("ids", List.of(1L, 5L));
        param.put("entityName", "pom_mftorder");
        KDBizException ex = assertThrows(KDBizException.class, () -> new AuditTransmitServiceImpl().execute(param, null));
        // The code comes from KDTXUtils, while the message keeps the operation prefix and names
        // the failing bill.
        assertEquals(KDTXUtils.BIZ_FAILURE, ex.getErrorCode().getCode());
        assertTrue(ex.getMessage().startsWith("transmit:") && ex.getMessage().contains("MO-5"), ex.getMessage());
    }
}
