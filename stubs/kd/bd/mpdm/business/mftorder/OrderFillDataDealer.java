/*
 * Stand-in for the neighbouring mpdm module's order auto-fill engine: a value an order or one of
 * its entries (treeentryentity) holds but leaves empty (null or blank) is filled from the
 * argument of that name.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

public class OrderFillDataDealer {

    public void autoFillData(DynamicObject[] orders, Map<String, Object> args) {
        for (DynamicObject order : orders) {
            fill(order, args);
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                fill(entry, args);
            }
        }
    }

    private void fill(DynamicObject record, Map<String, Object> args) {
        args.forEach((name, value) -> {
            if (record.containsProperty(name) && StringUtils.isBlank(record.getString(name))) {
                record.set(name, value);
            }
        });
    }
}
