/*
 * Service contract for the progress query of a single production order.
 */
package kd.mmc.pom.mservice.api.agent;

import java.util.Map;

/**
 * 单工单进度查询服务
 */
public interface IMftOrderDetailService {

    /** 按单据编号查询工单进度 */
    Map<String, Object> query(Map<String, Object> params);
}
