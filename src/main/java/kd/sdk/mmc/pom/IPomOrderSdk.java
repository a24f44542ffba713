/*
 * SDK contract for manufacturing orders: automatic data filling and booking-date changes.
 */
package kd.sdk.mmc.pom;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生产订单SDK接口
 */
public interface IPomOrderSdk {

    /** 生产订单自动填充数据 */
    void processData(List<DynamicObject> orderList, Map<String, Object> argsMap);

    /** 修改订单分录的预订日期 */
    void modBookDate(Set<Long> manuEntryidSet, String modetype, String pageEntity, String opType);
}
