/*
 * Checks the auto-audit step: component lists of the listed order entries end up submitted and
 * audited, then process plans of the other listed entries are audited by the sfc app. A failing
 * process plan is reported with its own error code, after the audited lists are already stored.
 */
package kd.mmc.pom.mservice.dtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.stub.DataStore;

/** Component lists submitted and audited, then the sfc app audits the process plans. */
class XOrderAutoAuditServiceImplTest {

    @BeforeEach
    void load() {
        DataStore.reset();
        // Entry 11 has lists at bill status A, B and C; plan MT-1 of entry 11 is at B and MT-2 of
        // entry 12 at A.
        DataStore.load("""
                {"entities": {
                  "pom_mftstock": [{"id": 21, "billno": "CL-1", "orderentryid": {"id": 11}, "billstatus": "A"},
                                   {"id": 22, "billno": "CL-2", "orderentryid": {"id": 11}, "billstatus": "B"},
                                   {"id": 23, "billno": "CL-3", "orderentryid": {"id": 11}, "billstatus": "C"}],
                  "sfc_manftech": [{"id": 31, "billno": "MT-1", "mftentryseq": {"id": 11}, "billstatus": "B"},
                                   {"id": 32, "billno": "MT-2", "mftentryseq": {"id": 12}, "billstatus": "A"}]}}
                """);
    }

    /**
     * Component lists always come from entry 11; only the process-plan entry varies, picking MT-1
     * or MT-2.
     */
    private static CommonParam param(Long sfcEntryId) {
        CommonParam param = new CommonParam();
        param.put("autoAuditStock_OrderEntryId", List.of(11L));
        param.put("autoAuditSfc_OrderEntryId", List.of(sfcEntryId));
        return param;
    }

    private static String status(String entity, long id) {
        return DataStore.find(entity, id).getString("billstatus");
    }

    @Test
    void componentListsAndProcessPlansAreAudited() throws Exception {
        new XOrderAutoAuditServiceImpl().execute(param(11L), null);
        // Each list ends at C whatever status it started from.
        assertEquals("CCC", status("pom_mftstock", 21) + status("pom_mftstock", 22) + status("pom_mftstock", 23));
        assertEquals("C", status("sfc_manftech", 31));
    }

    @Test
    void failedProcessPlanAuditIsReportedAfterTheComponentLists() {
        KDBizException ex = assertThrows(KDBizException.class,
                () -> new XOrderAutoAuditServiceImpl().execute(param(12L), null));
        // The code is the step's own, not BIZ_FAILURE, and the message names the plan.
        assertEquals("auditXmftorder‘sSfc", ex.getErrorCode().getCode());
        assertTrue(ex.getMessage().contains("MT-2"), ex.getMessage());
        // CL-1 stays audited, so the later failure does not undo the list audit.
        assertEquals("C", status("pom_mftstock", 21));
    }
}
