/*
 * Service contract for the production-progress indicator analysis.
 */
package kd.mmc.pom.mservice.api.agent;

import java.util.Map;

/**
 * 生产进度分析统计服务
 */
public interface IMftOrderProgressAnalysisService {

    /** 计算生产进度指标 */
    Map<String, Object> analyze(Map<String, Object> params);
}
