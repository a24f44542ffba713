package kd.mmc.pom.mservice.agent;

import static kd.mmc.pom.mservice.agent.AgentData.*;
import org.junit.jupiter.api.Test;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.*;

class AgentScratchTest {
    void p(String t, Object o) { System.out.println("=== " + t + "\n" + JSON.toJSONString(o, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue)); }
    @Test void run() {
        load();
        p("detail", call("IMftOrderDetailService", "query", params("orderNo", "MO-1")));
        p("detail2", call("IMftOrderDetailService", "query", params("orderNo", "MO-2")));
        p("gantt", call("IMftOrderGanttAnalysisService", "analyze", window(-30, 30)));
        p("ganttP", call("IMftOrderGanttAnalysisService", "analyze", window(-8, -5, "calcMode", "byProcess")));
        p("prog", call("IMftOrderProgressAnalysisService", "analyze", window(-30, 30)));
        p("progQ", call("IMftOrderProgressAnalysisService", "analyze", window(-30, 30, "intentOnTimeFinish", "byQuantity")));
        p("progP", call("IMftOrderProgressAnalysisService", "analyze", window(-30, 30, "intentReworkRate", "byProcess")));
        p("rw", call("IManufReworkRateService", "queryPaged", window(-30, 30, "calcMode", "byOrder")));
        p("rwP", call("IManufReworkRateService", "queryPaged", window(-30, 30, "calcMode", "byProcess")));
        p("chart", call("IManufReworkRateService", "queryChartAggregation", window(-30, 30, "calcMode", "byOrder")));
        p("chartP", call("IManufReworkRateService", "queryChartAggregation", window(-30, 30, "calcMode", "byProcess")));
    }
}
