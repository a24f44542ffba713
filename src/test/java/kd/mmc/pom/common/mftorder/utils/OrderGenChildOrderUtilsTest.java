/*
 * Tests of the child-order SDK, reached as the platform reaches it: the app
 * starter puts the service on PomInitializer, and each call goes through OrderGenChildOrderUtils
 * to the stand-in's records.
 */
package kd.mmc.pom.common.mftorder.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.Values;
import kd.mmc.pom.mservice.appstart.PomAppStarter;
import kd.sdk.mmc.pom.IOrderGenChildOrderSDKService;
import kd.sdk.mmc.pom.PomInitializer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test runs against records loaded fresh in setUp, so deletions and cache contents never
 * carry over between tests.
 */
class OrderGenChildOrderUtilsTest {

    /**
     * Taken from PomInitializer after the app starter runs, so each call goes through the SDK
     * interface, not the utility class directly.
     */
    private IOrderGenChildOrderSDKService service;

    @BeforeEach
    void setUp() {
        // Clearing before loading keeps records deleted by an earlier test from affecting this
        // one.
        DataStore.reset();
        // Each transaction type from 32 to 35 fails exactly one filter: disabled, om, other
        // business type, other org. BOM 510 is valid in an earlier window than 500, and 520
        // belongs to org 101 and has no route. Child MO-1-2 is audited (C), while MO-1-1 (A) and
        // MO-2-1 (B) are not.
        DataStore.load("""
                {"entities": {
                  "pom_billtypeparameter": [
                    {"id": 1, "formid": "pom_mftorder", "billtype": {"id": 10}, "biztype": {"id": 20}, "autogenchild": true},
                    {"id": 2, "formid": "om_mftorder", "billtype": {"id": 10}, "biztype": {"id": 21}}
                  ],
                  "bd_biztype": [{"id": 20, "number": "BT-PROD"}, {"id": 21, "number": "BT-OUT"}],
                  "mpdm_transactiontype": [
                    {"id": 30, "biztype": {"id": 20}, "pomorom": "pom", "enable": true, "isdefault": false,
                     "useorgentry": [{"useorg": {"id": 100}}]},
                    {"id": 31, "biztype": {"id": 20}, "pomorom": "pom", "enable": true, "isdefault": true,
                     "useorgentry": [{"useorg": {"id": 101}}, {"useorg": {"id": 100}}]},
                    {"id": 32, "biztype": {"id": 20}, "pomorom": "pom", "enable": false, "isdefault": true,
                     "useorgentry": [{"useorg": {"id": 100}}]},
                    {"id": 33, "biztype": {"id": 20}, "pomorom": "om", "enable": true, "isdefault": false,
                     "useorgentry": [{"useorg": {"id": 100}}]},
                    {"id": 34, "biztype": {"id": 21}, "pomorom": "pom", "enable": true, "isdefault": true,
                     "useorgentry": [{"useorg": {"id": 100}}]},
                    {"id": 35, "biztype": {"id": 20}, "pomorom": "pom", "enable": true, "isdefault": false,
                     "useorgentry": [{"useorg": {"id": 101}}]}
                  ],
                  "mpdm_materialplan": [{"id": 900, "material": {"id": 600}, "fixscrap": 2, "scraprate": 0.05, "leadtime": 3}],
                  "bd_orgrelation": [
                    {"mftorg": {"id": 100}, "invorg": {"id": 200}},
                    {"mftorg": {"id": 100}, "invorg": {"id": 201}},
                    {"mftorg": {"id": 101}, "invorg": {"id": 202}}
                  ],
                  "pom_mftorder": [
                    {"id": 1000, "billno": "MO-1", "billstatus": "C", "parentorderid": 0, "treeentryentity": [
                      {"id": 1001, "material": {"id": 600}, "qty": 100, "planendtime": "2024-03-10 17:00:00"},
                      {"id": 1002, "material": {"id": 600}, "qty": 50, "planendtime": "2024-03-12 17:00:00"}]},
                    {"id": 2000, "billno": "MO-1-1", "billstatus": "A", "parentorderid": 1000, "parententryid": 1001},
                    {"id": 2001, "billno": "MO-1-2", "billstatus": "C", "parentorderid": 1000, "parententryid": 1002},
                    {"id": 3000, "billno": "MO-2", "billstatus": "C", "parentorderid": 0, "treeentryentity": [{"id": 3001}]},
                    {"id": 3100, "billno": "MO-2-1", "billstatus": "B", "parentorderid": 3000, "parententryid": 3001}
                  ],
                  "bd_bom": [
                    {"id": 500, "material": {"id": 600}, "createorg": {"id": 100}, "effectdate": "2024-01-01",
                     "expdate": "2024-12-31", "route": {"id": 700}, "entry": [
                      {"id": 501, "material": {"id": 601}, "qtynumerator": 2, "qtydenominator": 1},
                      {"id": 502, "material": {"id": 602}, "configuredcode": {"id": 800}, "qtynumerator": 1, "qtydenominator": 4},
                      {"id": 503, "material": {"id": 603}, "configuredcode": {"id": 801}, "qtynumerator": 1, "qtydenominator": 1}]},
                    {"id": 510, "material": {"id": 600}, "createorg": {"id": 100}, "effectdate": "2023-01-01",
                     "expdate": "2023-12-31", "route": {"id": 710}, "entry": [
                      {"id": 511, "material": {"id": 611}, "qtynumerator": 1, "qtydenominator": 1}]},
                    {"id": 520, "material": {"id": 600}, "createorg": {"id": 101}, "effectdate": "2024-01-01",
                     "expdate": "2024-12-31", "entry": [{"id": 521, "material": {"id": 621}, "qtynumerator": 1, "qtydenominator": 1}]}
                  ]
                }}
                """);
        // The starter assigns the SDK implementations to PomInitializer, so it must run before the
        // field is read.
        new PomAppStarter().start();
        service = PomInitializer.iOrderGenChildOrderSDKService;
    }

    /**
     * Collects primary keys in list order so the result can be compared with an expected list.
     */
    private static List<Object> ids(List<DynamicObject> records) {
        List<Object> ids = new ArrayList<>();
        records.forEach(record -> ids.add(record.getPkValue()));
        return ids;
    }

    /**
     * Lists the bill numbers still stored for the entity in store order, showing which records a
     * delete removed.
     */
    private static List<String> billnos(String entity) {
        List<String> billnos = new ArrayList<>();
        DataStore.records(entity).forEach(record -> billnos.add(record.getString("billno")));
        return billnos;
    }

    /**
     * Reloads order 1000 on each call. Index 0 is entry 1001 (qty 100) and index 1 is entry 1002.
     */
    private DynamicObject entry(int index) {
        return BusinessDataServiceHelper.loadSingle(1000L, "pom_mftorder").getDynamicObjectCollection("treeentryentity").get(index);
    }

    @Test
    void createShowParameterShowsFormWithCaptionAndCallback() {
        // An anonymous plugin, so that assertSame can prove the callback keeps this exact object.
        IFormPlugin plugin = new IFormPlugin() {
        };
        FormShowParameter parameter = service.createShowParameter("生成子工单", plugin, "genchild", "pom_genchildorder");
        assertEquals("pom_genchildorder", parameter.getFormId());
        assertEquals("生成子工单", parameter.getCaption());
        assertSame(plugin, parameter.getCloseCallBack().getPlugin());
        assertEquals("genchild", parameter.getCloseCallBack().getActionId());
    }

    @Test
    void billTypeParameterAndDefaultBizType() {
        // Record 1 matches the form and bill type 10, and its autogenchild is true.
        assertEquals(true, service.getBillTypeParameter("pom_mftorder", 10L, "pom_billtypeparameter", "autogenchild"));
        assertEquals("BT-PROD", service.getDefalutBizType("pom_mftorder", 10L, "pom_billtypeparameter").getString("number"));
    }

    @Test
    void billTypeParameterIsTheRecordOfThatFormAndBillTypeElseNull() {
        // Same bill type but the other form, so record 2 and business type 21 apply.
        assertEquals("BT-OUT", service.getDefalutBizType("om_mftorder", 10L, "pom_billtypeparameter").getString("number"));
        // Record 2 matches but has no autogenchild, and bill type 11 matches no record; both give
        // null.
        assertNull(service.getBillTypeParameter("om_mftorder", 10L, "pom_billtypeparameter", "autogenchild"));
        assertNull(service.getBillTypeParameter("pom_mftorder", 11L, "pom_billtypeparameter", "autogenchild"));
        assertNull(service.getDefalutBizType("pom_mftorder", 11L, "pom_billtypeparameter"));
    }

    /** Disabled, outsourcing, other business type and other org's types are left out. */
    @Test
    void transactionTypesAndTheDefaultOne() {
        // 31 is included through its second use-org row. Types 32 to 35 each fail one filter.
        assertEquals(List.of(30L, 31L), ids(service.getTranscationTypes(20L, "pom", 100L)));
        // Of 30 and 31, only 31 is marked default.
        assertEquals(31L, service.getDefaultTranscationType(20L, "pom", 100L).getPkValue());
    }

    @Test
    void defaultTransactionTypeIsNullWhenNoneIsMarked() {
        // 33 is the only enabled om type for org 100, and it is not marked default, so no default
        // exists.
        assertEquals(List.of(33L), ids(service.getTranscationTypes(20L, "om", 100L)));
        assertNull(service.getDefaultTranscationType(20L, "om", 100L));
    }

    /** 2 + 100 × 0.05 */
    @Test
    void estimatedScrapIsFixedScrapPlusQtyTimesRate() {
        // compareTo is used because the result's scale differs from that of plain 7.
        BigDecimal scrap = service.calEstscrapqty(entry(0), BusinessDataServiceHelper.loadSingle(900L, "mpdm_materialplan"));
        assertEquals(0, new BigDecimal("7").compareTo(scrap));
    }

    @Test
    void planBeginDateIsPlanEndLessLeadTime() {
        // Lead time 3 moves the plan end of entry 1001 back three days, keeping 17:00.
        assertEquals(Values.toDate("2024-03-07 17:00:00"),
                service.getPlanBeginDate(BusinessDataServiceHelper.loadSingle(900L, "mpdm_materialplan"), entry(0)));
    }

    @Test
    void childOrdersAreListedAndDeleted() {
        // Both children of order 1000 are found, in store order.
        assertEquals(List.of("MO-1-1", "MO-1-2"), service.queryExistsChildOrder("pom_mftorder", 1000L, "MO-1", List.of(1001L, 1002L)));
        // Removes only MO-1-1, since MO-1-2 belongs to entry 1002.
        service.deleteChildOrder("pom_mftorder", 1000L, "MO-1", 1001L, "1");
        assertEquals(List.of("MO-1", "MO-1-2", "MO-2", "MO-2-1"), billnos("pom_mftorder"));
        // MO-2-1 has status B and is deleted, because only status C blocks a delete.
        service.batchDeleteChildOrder("pom_mftorder", Set.of(3000L), Set.of(3001L));
        assertEquals(List.of("MO-1", "MO-1-2", "MO-2"), billnos("pom_mftorder"));
    }

    @Test
    void auditedChildBlocksDeleteNamingParentRowAndChild() {
        // Entry 1002's only child MO-1-2 has status C, so the single delete fails.
        KDBizException single = assertThrows(KDBizException.class,
                () -> service.deleteChildOrder("pom_mftorder", 1000L, "MO-1", 1002L, "2"));
        assertEquals("工单MO-1第2行的子工单MO-1-2已审核，不能删除。", single.getMessage());
        // The batch finds the same audited child and looks up MO-1 row 2 itself, so its message
        // must equal the single-delete one.
        KDBizException batch = assertThrows(KDBizException.class,
                () -> service.batchDeleteChildOrder("pom_mftorder", Set.of(1000L, 3000L), Set.of(1001L, 1002L, 3001L)));
        assertEquals(single.getMessage(), batch.getMessage());
        // Every record is still present, so neither failing call deleted anything.
        assertEquals(List.of("MO-1", "MO-1-1", "MO-1-2", "MO-2", "MO-2-1"), billnos("pom_mftorder"));
    }

    @Test
    void inwareOrgsAreTheOrgAndItsRelatedOrgs() {
        // Org 202 is left out because its relation belongs to org 101.
        assertEquals(List.of(100L, 200L, 201L), service.getInwareOrgFilter(100L));
    }

    /** Common lines and those of configuration 800, scaled to 10; the BOM's route. */
    @Test
    void configBomIsExpandedWithAndWithoutCaches() {
        JSONObject bom = service.expandConfigBom(Values.toDate("2024-06-01"), true, 800L, BigDecimal.TEN, null, "", 600L, 100L);
        // Both sides are parsed from text, so number types and key order do not affect equality.
        assertEquals(JSON.parseObject("{\"bom\":500,\"entries\":[{\"entryid\":501,\"material\":601,\"qty\":20},"
                + "{\"entryid\":502,\"material\":602,\"qty\":2.5}],\"route\":700}"), JSON.parseObject(bom.toJSONString()));
        // An empty cache and map force a fresh expansion through the cached path.
        JSONObject cached = service.getExpandConfigBom(new DistributeSessionlessCache(), Values.toDate("2024-06-01"), true,
                800L, BigDecimal.TEN, null, new HashMap<>(), "", 600L, 100L);
        assertEquals(JSON.parseObject(bom.toJSONString()), cached);
    }

    @Test
    void bomIsTheOneValidAtSearchTimeInTheOrgAndRouteOnlyWhenAsked() {
        // The earlier search time selects BOM 510, and the given route 711 replaces its own route
        // 710.
        JSONObject old = service.expandConfigBom(Values.toDate("2023-06-01"), true, 800L, BigDecimal.ONE, 711L, "", 600L, 100L);
        assertEquals(510L, old.getLongValue("bom"));
        assertEquals(711L, old.getLongValue("route"));
        // Without isNeedProRoute the route key is absent, not null.
        assertFalse(service.expandConfigBom(Values.toDate("2024-06-01"), false, 800L, BigDecimal.ONE, null, "", 600L, 100L)
                .containsKey("route"));
        // Org 101 selects BOM 520 even though org 100 has a valid BOM too.
        assertEquals(520L, service.expandConfigBom(Values.toDate("2024-06-01"), false, 800L, BigDecimal.ONE, null, "", 600L, 101L)
                .getLongValue("bom"));
        // The search time falls after every validity window, so there is no BOM and the result is
        // null.
        assertNull(service.expandConfigBom(Values.toDate("2025-06-01"), true, 800L, BigDecimal.ONE, null, "", 600L, 100L));
    }

    @Test
    void cachedExpansionIsAnsweredFromTheMapThenTheCache() {
        // The cache and map are shared by the calls below so their reuse can be observed.
        DistributeSessionlessCache cache = new DistributeSessionlessCache();
        Map<String, String> map = new HashMap<>();
        JSONObject expanded = service.getExpandConfigBom(cache, Values.toDate("2024-06-01"), false, 800L, BigDecimal.ONE,
                null, map, "", 600L, 100L);
        // The map now holds exactly one key, and the cache stores the same text under it.
        assertEquals(expanded, JSON.parseObject(cache.get(map.keySet().iterator().next())));
        // With the records gone, any later answer can only come from a cache.
        DataStore.reset();
        // A new empty cache with the old map: the answer comes from the map alone.
        assertEquals(expanded, service.getExpandConfigBom(new DistributeSessionlessCache(), Values.toDate("2024-06-01"),
                false, 800L, BigDecimal.ONE, null, map, "", 600L, 100L));
        Map<String, String> fresh = new HashMap<>();
        // The old cache with a new map: the answer comes from the cache, and the map is filled
        // with the same entry.
        assertEquals(expanded, service.getExpandConfigBom(cache, Values.toDate("2024-06-01"), false, 800L, BigDecimal.ONE,
                null, fresh, "", 600L, 100L));
        assertEquals(map, fresh);
    }
}
