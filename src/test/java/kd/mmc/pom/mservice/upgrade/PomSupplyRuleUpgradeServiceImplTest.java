/*
 * Checks that the upgrade step returns a result at once and adds the supply rule of pom_mftorder
 * on a background task, beside the om_mftorder rule already present.
 */
package kd.mmc.pom.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.DataStore;
import kd.bos.threads.ThreadPools;

/** The supply rule of pom_mftorder added on a background task. */
class PomSupplyRuleUpgradeServiceImplTest {

    @BeforeEach
    void load() {
        DataStore.reset();
        DataStore.load("""
                {"entities": {"mpdm_supplyrule": [{"id": 1, "formid": "om_mftorder"}]}}
                """);
    }

    @Test
    void supplyRuleOfTheOrderIsAddedInTheBackground() throws Exception {
        assertNotNull(new PomSupplyRuleUpgradeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "sys", "x.sql"));
        // The rule is written on a pool thread, so the test waits for the pools to go idle before
        // counting.
        ThreadPools.awaitIdle();
        assertEquals(1, DataStore.records("mpdm_supplyrule").stream()
                .filter(rule -> "pom_mftorder".equals(rule.getString("formid"))).count());
    }
}
