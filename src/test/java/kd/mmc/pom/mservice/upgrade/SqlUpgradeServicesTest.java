/*
 * Covers three upgrade steps that work on raw tables: the bill parameter of pom_mftstock, copying
 * order link tables into their X tables, and labelling component-list entries that have no source
 * type. The helpers read a single value back through DB.query on the basedata and scm routes. Each
 * test starts from an empty DataStore, and the first resets it again midway to take the patch
 * path.
 */
package kd.mmc.pom.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.stub.DataStore;
import kd.bos.threads.ThreadPools;

/** The upgrade steps that work on SQL tables. */
class SqlUpgradeServicesTest {

    @BeforeEach
    void reset() {
        // Each test loads its own rows, so only a reset is shared.
        DataStore.reset();
    }

    /**
     * FDATA of the pom_mftstock row, or null when there is no row.
     */
    private static String fdata() {
        return DB.query(DBRoute.basedata, "SELECT FDATA FROM T_BAS_BILLPARAMETER WHERE FFORMID = 'pom_mftstock'",
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * First column of the first row, or -1 for an empty result so a missing row fails the check.
     */
    private static long count(String sql) {
        return DB.query(DBRoute.of("scm"), sql, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @Test
    void billParameterIsInsertedThenPatchedKeepingOtherSettings() {
        // A stale cached parameter is planted to see whether the step evicts it.
        LocalMemoryCache cache = CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "SYSTEM_PARAMETER", new CacheConfigInfo());
        cache.put("BillParam_Obj_pom_mftstock", "stale");

        // With no row yet, the step inserts a full parameter.
        assertTrue(new BillParameterService().beforeExecuteSqlWithResult("1", "1", "basedata", "x.sql").isSuccess());
        JSONObject inserted = JSONObject.parseObject(fdata());
        assertEquals("billno", inserted.getString("primaryfield"));
        assertTrue(inserted.getString("pushdrawlayoutconfigdata").contains("im_mdc_mftreturnapplybill"));
        // The cached entry is gone after the write.
        assertNull(cache.get("BillParam_Obj_pom_mftstock"));

        DataStore.reset();
        // An existing row with pagesize 50 and an old pushdrawlayoutconfig sends the step down the
        // patch path.
        Map<String, Object> row = new HashMap<>();
        row.put("FFORMID", "pom_mftstock");
        row.put("FDATA", "{\"pagesize\":\"50\",\"pushdrawlayoutconfig\":\"old\"}");
        DB.insertRow("T_BAS_BILLPARAMETER", row);
        new BillParameterService().beforeExecuteSqlWithResult("1", "1", "basedata", "x.sql");
        JSONObject patched = JSONObject.parseObject(fdata());
        // pagesize stays 50, so settings outside the patch are kept, while _Type_ is added and
        // pushdrawlayoutconfig gains a full-width semicolon.
        assertEquals("50", patched.getString("pagesize"));
        assertEquals("bos_billparametertpl", patched.getString("_Type_"));
        assertTrue(patched.getString("pushdrawlayoutconfig").contains("；"));
        // Patching updates the one row instead of adding a second.
        assertEquals(1, count("SELECT COUNT(*) FROM T_BAS_BILLPARAMETER"));
    }

    @Test
    void xTablesAreFilledOnlyWhenEmpty() {
        // Every X table starts empty except T_POM_XMFTORDERENTRY_LK, which already holds a row
        // with FSID 9.
        DataStore.load("""
                {"tables": {
                  "T_POM_MFTORDER_TC": [{"FID": 1, "FTBILLID": 10, "FTTABLEID": 1, "FTID": 11, "FSBILLID": 20, "FSTABLEID": 2, "FSID": 21}],
                  "T_POM_MFTORDER_WB": [{"FID": 1, "FENTRYID": 2, "FSEQ": 1, "FRULEVERID": "R", "FRULEITEMID": "I", "FOPERATE": "audit",
                                          "FSTABLEID": 3, "FSID": 4, "FSBILLID": 5, "FWRITEVALUE": 1.5}],
                  "T_POM_MFTORDERENTRY_LK": [{"FENTRYID": 1, "FPKID": 2, "FSEQ": 1, "FSTABLEID": 3, "FSBILLID": 4, "FSID": 5}],
                  "T_POM_XMFTORDERENTRY_LK": [{"FENTRYID": 9, "FPKID": 9, "FSEQ": 1, "FSTABLEID": 9, "FSBILLID": 9, "FSID": 9}]}}
                """);
        UpgradeResult result = new XOrderTcTransformUpgradeService().afterExecuteSqlWithResult("1", "1", "scm", "x.sql");
        assertTrue(result.isSuccess());
        // The log ends with one flag per table: tc and wb were copied, lk was skipped because its
        // X table had a row.
        assertTrue(result.getLog().endsWith("tc=true,wb=true,lk=false"), result.getLog());
        assertEquals(21, count("SELECT FSID FROM T_POM_XMFTORDER_TC"));
        assertEquals(1, count("SELECT COUNT(*) FROM T_POM_XMFTORDER_WB"));
        // The lk X table keeps its own row, not a copy with FSID 5.
        assertEquals(9, count("SELECT FSID FROM T_POM_XMFTORDERENTRY_LK"));

        // A second run copies nothing, since every X table now has rows, and counts stay at one.
        result = new XOrderTcTransformUpgradeService().afterExecuteSqlWithResult("1", "1", "scm", "x.sql");
        assertTrue(result.getLog().endsWith("tc=false,wb=false,lk=false"), result.getLog());
        assertEquals(1, count("SELECT COUNT(*) FROM T_POM_XMFTORDER_TC"));
    }

    @Test
    void unsetSourceTypesAreLabelledOnABackgroundTask() throws Exception {
        // Entries 1, 3 and 5 have no fsourcetype, 2 has a blank one and 4 has B. fisbomextend is 1
        // for 1, 4 and 5; X entry 70 has change type A and names 2 and 5, while 71 has type B and
        // names 3.
        DataStore.load("""
                {"tables": {
                  "t_pom_manustockentry": [{"FDetailId": 1}, {"FDetailId": 2, "fsourcetype": " "}, {"FDetailId": 3},
                                           {"FDetailId": 4, "fsourcetype": "B"}, {"FDetailId": 5}],
                  "t_pom_manustockentry_A": [{"FDetailId": 1, "fisbomextend": "1"}, {"FDetailId": 2, "fisbomextend": "0"},
                                             {"FDetailId": 3, "fisbomextend": "0"}, {"FDetailId": 4, "fisbomextend": "1"},
                                             {"FDetailId": 5, "fisbomextend": "1"}],
                  "t_pom_xmanustockentry_A": [{"FDetailId": 70, "fentrychangetype": "A"}, {"FDetailId": 71, "fentrychangetype": "B"}],
                  "t_pom_xmanustockentry_B": [{"FDetailId": 70, "fstockentryid": 2}, {"FDetailId": 70, "fstockentryid": 5},
                                              {"FDetailId": 71, "fstockentryid": 3}]}}
                """);
        new StockSourceTypeUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "x.sql");
        // The labels are written on a background task, so the test waits for the pools.
        ThreadPools.awaitIdle();
        // Concatenates fsourcetype in FDetailId order, one letter per entry.
        String labels = DB.query(DBRoute.of("scm"), "SELECT fsourcetype FROM t_pom_manustockentry ORDER BY FDetailId", rs -> {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                sb.append(rs.getString(1));
            }
            return sb.toString();
        });
        // 1: BOM-extend; 2: named by an X entry of change type A; 3: named only by type B; 4: already set;
        // 5: BOM-extend wins over the X entry
        assertEquals("ACBBA", labels);
    }
}
