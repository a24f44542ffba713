/*
 * Eventual-consistency step whose execute returns null without reading its parameters or changing
 * any data.
 */
package kd.mmc.pom.mservice.dtx;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

/**
 * 更新生产订单计划时间服务
 */
public class UpdateOrderBookDateServiceImpl extends EventualConsistencyService {
    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        return null;
    }

    private void updateOrderBeginDate(DynamicObject[] dObjects) {}
}
