/*
 * Atomic order operations shared by the module's services. transBeginWork releases the given
 * orders and then starts work on them, both through the operation service with the caller's
 * option; the start runs only after the release succeeded, and a failed operation becomes a
 * KDBizException carrying the operation's error detail.
 */
package kd.mmc.pom.common.mftorder.utils;

import java.util.Arrays;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AtomServiceUtils {

    /**
     * 生产工单下达并开工
     *
     * @param orders     工单
     * @param option     操作参数
     * @param entityName 工单实体标识
     */
    public static void transBeginWork(DynamicObject[] orders, OperateOption option, String entityName) {
        if (orders == null || orders.length == 0) {
            return;
        }
        Object[] ids = Arrays.stream(orders).map(DynamicObject::getPkValue).toArray();
        for (String operateKey : new String[]{"release", "start"}) {
            OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityName, ids, option);
            if (!result.isSuccess()) {
                throw new KDBizException(String.format("%1$s:%2$s", operateKey, OrderOpUtils.getErrDetail(result)));
            }
        }
    }
}
