/*
 * Checks one order's progress detail from IMftOrderDetailService.query, using the date-shifted
 * data from AgentData. The first test walks MO-1 field by field: header totals, quantities,
 * timeline labels, each step's status and colour, and the second entry's own steps. The second
 * test covers an order that finished late. The last test checks that an unknown number and MO-3,
 * which is present but not approved, get the same error map.
 */
package kd.mmc.pom.mservice.agent;

import static kd.mmc.pom.mservice.agent.AgentData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IMftOrderDetailService.query, one order's progress detail. */
class AgentDetailTest {

    @BeforeEach
    void setUp() {
        // Reloads the data before each test so every @n date is relative to the current run.
        load();
    }

    private static Map<String, Object> query(String orderNo) {
        // orderNo is the only parameter; the reply is either a detail map or a map with a single
        // error key.
        return call("IMftOrderDetailService", "query", params("orderNo", orderNo));
    }

    @Test
    @SuppressWarnings("unchecked")
    void queryGivesEachEntryWithItsOwnProcesses() {
        Map<String, Object> r = query("MO-1");

        // entryCount is an Integer counting the order's entries, here 2.
        assertEquals(2, r.get("entryCount"));
        assertEquals("在制延期", r.get("status"));
        // the started step of the approved plan; the draft plan's started step is not read
        assertEquals("Welding", r.get("currentProcess"));
        // progress is a Double, so 40.0 rather than 40, and it equals completed 40 over planned
        // 100 as a percentage.
        assertEquals(40.0, r.get("progress"));
        // The quantities map holds strings, not numbers, so it is compared with a list of strings.
        Map<String, Object> qty = (Map<String, Object>) r.get("quantities");
        // 4 boxes qualified and 0.5 reworked, at 100 pcs per 10 boxes
        assertEquals(List.of("100", "40", "60", "40", "5"),
                List.of(qty.get("planned"), qty.get("completed"), qty.get("inProgress"), qty.get("qualified"), qty.get("reworked")));
        Map<String, Object> timeline = (Map<String, Object>) r.get("timeline");
        assertEquals("延期开工1天", timeline.get("startDelayLabel"));
        assertEquals("延期3天", timeline.get("finishDelayLabel"));
        assertEquals(List.of("Cutting", "Welding", "Painting"), col(r.get("processes"), "name"));
        assertEquals(List.of("正常完工", "开工延期", "下达"), col(r.get("processes"), "statusLabel"));
        // delayDays holds ints for each step; Welding is the only non-zero step, three days late
        // to start, and the only orange one.
        assertEquals(List.of(0, 3, 0), col(r.get("processes"), "delayDays"));
        assertEquals(List.of("green", "orange", "green"), col(r.get("processes"), "delayColor"));

        Map<String, Object> second = ((List<Map<String, Object>>) r.get("entries")).get(1);
        assertEquals("未开工", second.get("status"));
        // monthDay(2) builds the same M/d label the service writes for a start planned two days
        // ahead.
        assertEquals("计划" + monthDay(2) + "开工", ((Map<String, Object>) second.get("statusInfo")).get("description"));
        // matched through the step's own order-entry reference, the plan header has none
        assertEquals(List.of("Assembly"), col(second.get("processes"), "name"));
        // its only step is planned (B), not started: not 全部完工
        assertEquals("未开工", second.get("currentProcess"));
        // An entry not yet started, with its start still two days off, is not flagged as delayed.
        assertEquals(false, second.get("hasDelayed"));
    }

    @Test
    void lateFinishedOrderIsFinishDelayed() {
        Map<String, Object> r = query("MO-2");

        assertEquals("完工延期", r.get("status"));
        // The header delayDays and the statusInfo text both give 2 days.
        assertEquals("延期完工2天", ((Map<?, ?>) r.get("statusInfo")).get("description"));
        assertEquals(2, r.get("delayDays"));
        assertEquals("全部完工", r.get("currentProcess"));
        assertEquals(List.of("完工延期"), col(r.get("processes"), "statusLabel"));
        // The summary must quote the actual finish date as day(-2) in yyyy-MM-dd form.
        assertTrue(((String) r.get("aiSummary")).contains("实际完工时间为" + day(-2) + "，已延期2天。主要延期原因"));
    }

    @Test
    void unknownOrUnapprovedOrderGivesError() {
        assertEquals(Map.of("error", "未找到工单编号为MO-9的生产工单"), query("MO-9"));
        // An order that is present but not approved gets the same message as a missing one, so the
        // reply cannot tell the two cases apart.
        assertEquals(Map.of("error", "未找到工单编号为MO-3的生产工单"), query("MO-3"));
    }
}
