/*
 * Adapts the IPomOrderSdk interface to existing manufacturing-order helpers. processData turns the
 * list into the array that OrderFillDataDealer.autoFillData expects, and modBookDate passes its
 * arguments unchanged to OrderBookDateService.
 */
package kd.mmc.pom.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderFillDataDealer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mmc.pom.IPomOrderSdk;

public class PomOrderSdkImpl implements IPomOrderSdk {

    /**
     * 生产订单自动填充数据sdk接口
     *
     * @param orderList 订单列表
     * @param argsMap 参数
     */
    @Override
    public void processData(List<DynamicObject> orderList, Map<String, Object> argsMap) {
        OrderFillDataDealer dataDealer = new OrderFillDataDealer();
        // Passing a zero-length array makes toArray allocate a new array of exactly the list's
        // size.
        DynamicObject[] orderDyns = orderList.toArray(new DynamicObject[0]);
        dataDealer.autoFillData(orderDyns, argsMap);
    }

    @Override
    public void modBookDate(Set<Long> manuEntryidSet, String modetype, String pageEntity, String opType) {
        OrderBookDateService.modBookDate(manuEntryidSet, modetype, pageEntity, opType);
    }
}
