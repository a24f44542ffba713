/*
 * Service contract for the Gantt-style delay analysis of production orders.
 */
package kd.mmc.pom.mservice.api.agent;

import java.util.Map;

/**
 * 生产工单甘特图分析服务
 */
public interface IMftOrderGanttAnalysisService {

    /** 分析工单延期情况 */
    Map<String, Object> analyze(Map<String, Object> params);
}
