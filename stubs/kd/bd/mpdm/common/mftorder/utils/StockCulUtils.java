/*
 * Stand-in for the neighbouring mpdm module: use-quantity calculation of component lists. A
 * component list (pom_mftstock) names its order entry in orderentryid; each of its stockentry
 * lines gets useqty = the entry's qty x the line's useratio.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StockCulUtils {

    /** Recalculates and saves the use quantities of the component lists of these entries of orderName. */
    public static void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIds, String orderName) {
        Map<Long, BigDecimal> qtys = new HashMap<>(orderEntryIds.size());
        for (DynamicObject row : QueryServiceHelper.query(orderName, "treeentryentity.id entryid,treeentryentity.qty qty",
                new QFilter[]{new QFilter("treeentryentity.id", "in", orderEntryIds)})) {
            qtys.put(row.getLong("entryid"), row.getBigDecimal("qty"));
        }
        DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mftstock", "id,orderentryid,stockentry",
                new QFilter[]{new QFilter("orderentryid", "in", qtys.keySet())});
        for (DynamicObject stock : stocks) {
            BigDecimal qty = qtys.get(stock.getLong("orderentryid"));
            for (DynamicObject line : stock.getDynamicObjectCollection("stockentry")) {
                line.set("useqty", qty.multiply(line.getBigDecimal("useratio")));
            }
        }
        SaveServiceHelper.save(stocks);
    }
}
