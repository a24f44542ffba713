/*
 * Service contract for suspending and resuming manufacturing orders in bulk.
 */
package kd.mmc.pom.mservice.api;

import java.util.List;

/**
 * 生产工单挂起/反挂起服务
 */
public interface IPomMftOrderStatusService {

    /** 挂起工单 */
    void hangUpOrder(List<Long> orderIds);

    /** 反挂起工单 */
    void unHangUpOrder(List<Long> orderIds);
}
