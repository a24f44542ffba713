package kd.mmc.pom.mservice.agent;

import static kd.mmc.pom.mservice.agent.AgentData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IMftOrderProgressAnalysisService.analyze, production progress indicators. */
class AgentProgressTest {

    @BeforeEach
    void setUp() {
        load();
    }

    private static Map<String, Object> analyze(Map<String, Object> params) {
        return call("IMftOrderProgressAnalysisService", "analyze", params);
    }

    @Test
    void byOrderIndicators() {
        Map<String, Object> r = analyze(window(-30, 30));

        assertNum("210", r.get("plannedQty"));
        assertNum("100", r.get("completedQty"));
        assertNum("110", r.get("wipQty"));
        assertNum("47.62", r.get("deliveryRate"));
        assertNum("33.33", r.get("onTimeStartRate"));
        // the only finished entry finished late
        assertNum("0", r.get("onTimeFinishRate"));
        // from the approved report only
        assertNum("5", r.get("reworkQty"));
        assertNum("2.38", r.get("reworkRate"));
        assertNum("140", r.get("pickingQty"));
        // 30 + 60 received in quality status A, over 140 picked
        assertNum("64.29", r.get("inputOutputRate"));
        // on time by quantity: 30 of 210 received by the planned finish
        assertNum("14.29", analyze(window(-30, 30, "intentOnTimeFinish", "byQuantity")).get("onTimeFinishRate"));
    }

    @Test
    void byProcessIndicators() {
        Map<String, Object> r = analyze(window(-30, 30, "intentReworkRate", "byProcess"));

        // the five steps of approved plans
        assertNum("410", r.get("plannedQty"));
        assertNum("198", r.get("completedQty"));
        assertNum("3", r.get("reworkQty"));
        assertNum("40", r.get("onTimeStartRate"));
        assertNum("20", r.get("onTimeFinishRate"));
        // entries named by the plan headers: MO-1 line 1 and MO-2 line 1
        assertNum("140", r.get("pickingQty"));
    }

    @Test
    void filtersAndErrors() {
        assertNum("60", analyze(window(-30, 30, "deptId", List.of(402))).get("plannedQty"));
        Map<String, Object> none = analyze(window(-30, 30, "workshopId", List.of(703)));
        assertNum("0", none.get("plannedQty"));
        assertNull(none.get("deliveryRate"));
        assertEquals(Map.of("error", "日期格式错误，请使用yyyy-MM-dd格式"), analyze(params("dateFrom", "x", "dateTo", "y")));
    }
}
