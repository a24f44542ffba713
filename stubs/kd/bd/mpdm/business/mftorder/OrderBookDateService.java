/*
 * Stand-in for the neighbouring mpdm module's booking-date engine: sets the booking date
 * (bookdate) of order entries (treeentryentity) to their planned begin time (modetype A) or
 * planned end time (any other modetype), or clears it when opType is unaudit.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderBookDateService {

    public static void modBookDate(Set<Long> entryIds, String modetype, String pageEntity, String opType) {
        DynamicObject[] orders = BusinessDataServiceHelper.load(pageEntity, "id,treeentryentity",
                new QFilter[]{new QFilter("treeentryentity.id", "in", entryIds)});
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                if (entryIds.contains(entry.getLong("id"))) {
                    entry.set("bookdate", "unaudit".equals(opType) ? null
                            : entry.getDate("A".equals(modetype) ? "planbegintime" : "planendtime"));
                }
            }
        }
        SaveServiceHelper.save(orders);
    }
}
