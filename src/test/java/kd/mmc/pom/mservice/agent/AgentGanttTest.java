package kd.mmc.pom.mservice.agent;

import static kd.mmc.pom.mservice.agent.AgentData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IMftOrderGanttAnalysisService.analyze, default mode (SQL tables + pom_mftorder) and byProcess. */
class AgentGanttTest {

    @BeforeEach
    void setUp() {
        load();
    }

    private static Map<String, Object> analyze(Map<String, Object> params) {
        return call("IMftOrderGanttAnalysisService", "analyze", params);
    }

    @Test
    void defaultModeRanksEntriesPlannedToFinishInWindow() {
        Map<String, Object> r = analyze(window(-30, 30));

        // MO-3 is not approved; of the other three entries, one is overdue and one finished late
        assertEquals(Map.of("delayRate", "66.67%", "delayedOrders", 2, "avgDelayDays", 2.5), r.get("cards"));
        assertEquals(3, r.get("ganttTotal"));
        assertEquals(List.of(day(-10), day(6)), List.of(r.get("ganttDateMin"), r.get("ganttDateMax")));
        assertEquals(List.of("已延期", "未开工", "已完工"), col(r.get("detailList"), "orderStatus"));
        assertEquals(List.of("延期3天", "计划" + monthDay(2) + "开工", "延期完工2天"), col(r.get("detailList"), "dayCountDisplay"));
        assertEquals(List.of("orange", "green", "orange"), col(r.get("detailList"), "delayColor"));
        // both approved plans of MO-1, not the draft one
        assertEquals(List.of("Cutting", "Welding", "Painting", "Assembly"),
                col(((List<Map<String, Object>>) r.get("ganttData")).get(0).get("processes"), "processDesc"));
    }

    @Test
    void byProcessSelectsEntriesByStepFinish() {
        // only the Cutting step of MO-1 line 1 finishes in this window; no entry is planned to
        assertEquals(0, analyze(window(-8, -5)).get("ganttTotal"));
        Map<String, Object> r = analyze(window(-8, -5, "calcMode", "byProcess"));

        assertEquals(1, r.get("ganttTotal"));
        assertEquals(List.of("MO-1"), col(r.get("detailList"), "orderNumber"));
        assertEquals(Map.of("delayRate", "100.00%", "delayedOrders", 1, "avgDelayDays", 3.0), r.get("cards"));
        assertEquals(day(-3), r.get("ganttDateMax"));
    }

    @Test
    void filtersAndPages() {
        // MO-1's line 2 is in work center 302, its line 1 is not
        assertEquals(List.of("MO-1", "MO-2"), col(analyze(window(-30, 30, "workCenterId", List.of(302))).get("detailList"), "orderNumber"));
        // the only step in workshop 703 belongs to a draft plan
        assertEquals(0, analyze(window(-30, 30, "workshopId", List.of("703"))).get("ganttTotal"));

        Map<String, Object> page2 = analyze(window(-30, 30, "pageNo", 2, "pageSize", 2));
        assertEquals(List.of("已完工"), col(page2.get("detailList"), "orderStatus"));
        assertTrue(((Map<?, ?>) page2.get("cards")).isEmpty());
        assertEquals(0, page2.get("ganttTotal"));
    }

    @Test
    void badDatesGiveError() {
        assertEquals(Map.of("error", "日期格式错误，请使用yyyy-MM-dd格式"), analyze(params("dateFrom", "12/01/2026", "dateTo", day(0))));
        assertTrue(((String) analyze(params("dateFrom", day(0))).get("error")).startsWith("查询异常："));
    }
}
