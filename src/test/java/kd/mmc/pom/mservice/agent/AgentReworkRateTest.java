/*
 * Covers both entry points of the rework-rate service on the shared date-shifted data. queryPaged
 * returns a page map with data, total, pageNo and pageSize, while queryChartAggregation returns
 * grouped rows as a plain list. calcMode picks the grain: byOrder groups order entries by
 * organisation, department and material, and byProcess groups plan steps by workshop and
 * description. Rates come back as strings with two decimals and a percent sign, while quantities
 * are checked through assertNum.
 */
package kd.mmc.pom.mservice.agent;

import static kd.mmc.pom.mservice.agent.AgentData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IManufReworkRateService.queryPaged and queryChartAggregation. */
class AgentReworkRateTest {

    private static final String SERVICE = "IManufReworkRateService";

    @BeforeEach
    void setUp() {
        load();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> params) {
        // Takes just the data list from a queryPaged reply.
        return (List<Map<String, Object>>) ((Map<String, Object>) call(SERVICE, "queryPaged", params)).get("data");
    }

    @Test
    void pagedByOrderGroupsEntriesByOrgDeptMaterial() {
        Map<String, Object> r = call(SERVICE, "queryPaged", window(-30, 30, "calcMode", "byOrder"));

        // total counts groups, not entries: here the Pump and Valve groups.
        assertEquals(2, r.get("total"));
        List<Map<String, Object>> data = (List<Map<String, Object>>) r.get("data");
        assertEquals(List.of("Pump", "Valve"), col(data, "material"));
        Map<String, Object> pump = data.get(0);
        assertNum("150", pump.get("planQty"));
        assertNum("110", pump.get("wipQty"));
        // Pump's deliveryRate of 26.67% is 40 completed over 150 planned.
        assertEquals(List.of("26.67%", "0.00%"), List.of(pump.get("deliveryRate"), pump.get("onTimeStartRate")));
        // 4 and 0.5 boxes at 10 pcs per box
        assertNum("40", pump.get("qualifiedQty"));
        // reworkQty 5 is 0.5 box at 10 pcs per box, and the 3.33% rate is 5 over Pump's 150
        // planned.
        assertNum("5", pump.get("reworkQty"));
        assertEquals("3.33%", pump.get("reworkRate"));
        Map<String, Object> valve = data.get(1);
        // finished late although complete
        assertEquals(List.of("3.33%", "100.00%", "0.00%"),
                List.of(valve.get("scrapRate"), valve.get("onTimeStartRate"), valve.get("onTimeFinishRate")));
    }

    @Test
    void pagedByProcessGroupsStepsByWorkshopAndDescription() {
        List<Map<String, Object>> data = rows(window(-30, 30, "calcMode", "byProcess"));

        // The group order is asserted exactly, so any change to the sort breaks this line and the
        // paging check below.
        assertEquals(List.of("Assembly", "Cutting", "Welding", "Painting", "Turning"), col(data, "oprDesc"));
        // Index 1 is the Cutting group in the order asserted above.
        Map<String, Object> cutting = data.get(1);
        assertEquals(List.of("Workshop 1", "Assembly line", "Pump"),
                List.of(cutting.get("workshop"), cutting.get("workCenter"), cutting.get("material")));
        // rework over qualified + scrap + rework + repair: 3 / 106
        assertEquals("2.83%", cutting.get("reworkRate"));
        // Page 2 with a size of 2 skips Assembly and Cutting and returns the third and fourth
        // groups.
        assertEquals(List.of("Welding", "Painting"),
                col(rows(window(-30, 30, "calcMode", "byProcess", "pageNo", 2, "pageSize", 2)), "oprDesc"));
    }

    @Test
    void chartAggregatesAllGroups() {
        List<Map<String, Object>> byOrder = call(SERVICE, "queryChartAggregation", window(-30, 30, "calcMode", "byOrder"));
        // Without groupDimensions the chart rows are grouped by department; naming productCode
        // regroups them by material.
        assertEquals(List.of("Dept A", "Dept B"), col(byOrder, "dept"));
        assertEquals(List.of("26.67%", "100.00%"), col(byOrder, "deliveryRate"));
        assertEquals(List.of("Pump", "Valve"), col(call(SERVICE, "queryChartAggregation",
                window(-30, 30, "calcMode", "byOrder", "groupDimensions", List.of("productCode"))), "material"));

        List<Map<String, Object>> byProcess = call(SERVICE, "queryChartAggregation", window(-30, 30, "calcMode", "byProcess"));
        // names resolved from the workshop and work-centre records
        assertEquals(List.of("Workshop 1", "Workshop 2"), col(byProcess, "workshop"));
        assertEquals(List.of("Assembly line", "Assembly line"), col(byProcess, "workCenter"));
        // The first workshop group's planned quantity is the sum over its steps, 250.
        assertNum("250", byProcess.get(0).get("planQty"));
        // 3 / (140 + 2 + 3 + 1)
        assertEquals("2.05%", byProcess.get(0).get("reworkRate"));
    }

    @Test
    void missingDatesOrEmptyFiltersGiveEmptyResults() {
        // The empty reply still carries the defaults pageNo 1 and pageSize 20, even when pageSize
        // 5 was asked for.
        Map<String, Object> empty = Map.of("data", List.of(), "total", 0, "pageNo", 1, "pageSize", 20);
        // A missing dateFrom, an empty orgId list and a window whose start falls after its end
        // each give this empty page rather than an error.
        assertEquals(empty, call(SERVICE, "queryPaged", params("dateTo", day(0), "pageSize", 5)));
        assertEquals(empty, call(SERVICE, "queryPaged", window(-30, 30, "orgId", List.of())));
        assertEquals(empty, call(SERVICE, "queryPaged", window(1, -1)));
        // An unknown workshop id gives an empty chart list.
        assertEquals(List.of(), call(SERVICE, "queryChartAggregation", window(-30, 30, "workshopId", List.of("x"))));
    }
}
