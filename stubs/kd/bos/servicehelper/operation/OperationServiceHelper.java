/*
 * Stand-in for the ERP platform's operation service: submit moves billstatus A to B, audit B to
 * C; any other operation (transmit, release, start, ...) needs an audited record (C) and changes
 * no status. An id with no record, or a record in the wrong status, fails with a message that
 * names the bill. Each operation done on a record is
 * logged as a record of entity bos_operatelog (operation, entitynumber, billid).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObject record = DataStore.find(entityNumber, id);
            if (record == null) {
                result.getAllErrorInfo().add(String.format("%s: bill %s does not exist.", operationKey, id));
                continue;
            }
            String from = "submit".equals(operationKey) ? "A" : "audit".equals(operationKey) ? "B" : "C";
            if (!from.equals(record.getString("billstatus"))) {
                result.getAllErrorInfo().add(String.format("%s: bill %s is in status %s.", operationKey,
                        record.getString("billno"), record.getString("billstatus")));
                continue;
            }
            if (!"C".equals(from)) {
                record.set("billstatus", "A".equals(from) ? "B" : "C");
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operatelog");
            log.set("operation", operationKey);
            log.set("entitynumber", entityNumber);
            log.set("billid", record.getPkValue());
            DataStore.put("bos_operatelog", log);
            result.getSuccessPkIds().add(record.getPkValue());
        }
        return result;
    }
}
