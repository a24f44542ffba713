/*
 * Service contract for checking the business status of manufacturing-order entries referenced by
 * another document.
 */
package kd.mmc.pom.mservice.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * 生产工单关联单据校验服务
 */
public interface IPomMftOrderService {

    /** 校验业务单据关联的生产工单分录业务状态，返回提示信息列表 */
    List<String> mftOrderBizstatus(DynamicObject obj, String key, String operateKey) throws KDBizException;
}
