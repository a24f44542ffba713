/*
 * Service contract for starting a distribution run and reading back its calculation status.
 */
package kd.mmc.pom.mservice.api;

import java.util.Map;

/**
 * 分配计划运算对外服务
 */
public interface IDistrpPlanService {

    /** 按运算编号触发分配运算，返回 success、id、desc */
    Map<String, Object> triggerDistrExec(String runNumber);

    /** 按运算编号及选单数据触发分配运算，返回 success、id、desc */
    Map<String, Object> triggerDistrExec(String runNumber, String entityId, String opKey,
                                         String idFieldName, String algoCacheId);

    /** 查询运算记录的计算状态 */
    String getDistrExecStatus(Long id);
}
