/*
 * Service contract for the rework-rate report: one paged table query and one chart aggregation.
 */
package kd.mmc.pom.mservice.api.agent;

import java.util.List;
import java.util.Map;

/**
 * 返工返修率数据查询服务
 */
public interface IManufReworkRateService {

    /** 分页查询分组数据 */
    Map<String, Object> queryPaged(Map<String, Object> params);

    /** 查询图表聚合数据 */
    List<Map<String, Object>> queryChartAggregation(Map<String, Object> params);
}
