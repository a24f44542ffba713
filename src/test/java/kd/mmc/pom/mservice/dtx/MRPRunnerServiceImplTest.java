/*
 * Checks that the step hands calculation log 5 to the mrp app, seen as its calculatestatus moving
 * from B to C.
 */
package kd.mmc.pom.mservice.dtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.stub.DataStore;

/** The loaded calculation log goes to the mrp app, which runs it. */
class MRPRunnerServiceImplTest {

    @BeforeEach
    void load() {
        DataStore.reset();
        DataStore.load("""
                {"entities": {"mrp_caculate_log": [{"id": 5, "runnumber": "PP-01", "calculatestatus": "B"}]}}
                """);
    }

    @Test
    void calculationLogIsRunByTheMrpApp() throws Exception {
        CommonParam param = new CommonParam();
        param.put("id", 5L);
        param.put("entityName", "mrp_caculate_log");
        // A null return means success; the status change is the only evidence that the run
        // happened.
        assertNull(new MRPRunnerServiceImpl().execute(param, null));
        assertEquals("C", DataStore.find("mrp_caculate_log", 5L).getString("calculatestatus"));
    }
}
