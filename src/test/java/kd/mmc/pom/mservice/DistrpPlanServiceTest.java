/*
 * Exercises the distribution plan service by name: tests start runs by plan-program number and
 * read each run's status back. Every test starts from a store holding one plan program, id 7 with
 * number PP-01, so a run either finds that record or fails for any other number. The trigger
 * helper passes either the number alone or five arguments. In the five-argument form the last is a
 * cache key whose cached selection is expected to travel with the run into its log record.
 */
package kd.mmc.pom.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.DataStore;
import kd.mmc.pom.business.distr.helper.DistrRunHelper;

/** Distribution runs started by name, and their status read back. */
class DistrpPlanServiceTest {

    @BeforeEach
    void load() {
        // Reset comes before load so log records written by one test cannot leak into another
        // test's record counts.
        DataStore.reset();
        DataStore.load("{\"entities\": {\"pom_planprogram\": [{\"id\": 7, \"number\": \"PP-01\", \"name\": \"Plan\"}]}}");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> trigger(Object... args) {
        // The reply is cast to a map; tests read its success, id and desc keys.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("mmc", "pom", "IDistrpPlanService",
                "triggerDistrExec", args);
    }

    private static String status(Object id) {
        return (String) DispatchServiceHelper.invokeBizService("mmc", "pom", "IDistrpPlanService",
                "getDistrExecStatus", id);
    }

    @Test
    void runOfAPlanProgramIsLoggedAndFinishedByTheMrpApp() {
        Map<String, Object> result = trigger("PP-01");
        assertEquals(true, result.get("success"), String.valueOf(result));
        // The id is cast to Long, so the service must hand back a boxed long; the same id then
        // addresses the log record.
        Long id = (Long) result.get("id");
        assertEquals(7L, DataStore.find("mrp_caculate_log", id).getLong("planprogram"));
        assertEquals("C", status(id));
        // An id with no log record gives E, not an exception.
        assertEquals("E", status(-1L));
    }

    @Test
    void unknownRunNumberStartsNothing() {
        Map<String, Object> result = trigger("PP-404");
        assertEquals(false, result.get("success"));
        // A failed start still reports an id, 0L, rather than leaving it out.
        assertEquals(0L, result.get("id"));
        assertTrue(((String) result.get("desc")).contains("PP-404"));
        assertTrue(DataStore.records("mrp_caculate_log").isEmpty());
    }

    @Test
    void selectionFromTheCacheGoesWithTheRun() {
        // The cache entry must be put before the trigger, because the run copies the cached value
        // into the log's selectedids field.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(DistrRunHelper.SELECT_CACHE_REGION)
                .put("algo-1", "[101,102]");
        Map<String, Object> result = trigger("PP-01", "pom_mftorder", "distr", "id", "algo-1");
        assertEquals(true, result.get("success"), String.valueOf(result));
        assertEquals("[101,102]", DataStore.find("mrp_caculate_log", result.get("id")).getString("selectedids"));
        assertEquals("C", status(result.get("id")));

        // A key missing from the cache and an empty key both fail, and the final count of one log
        // record shows that neither wrote a log.
        Map<String, Object> expired = trigger("PP-01", "pom_mftorder", "distr", "id", "algo-gone");
        assertEquals(false, expired.get("success"));
        assertEquals(0L, expired.get("id"));
        assertEquals(false, trigger("PP-01", "pom_mftorder", "distr", "id", "").get("success"));
        assertEquals(1, DataStore.records("mrp_caculate_log").size());
    }
}
