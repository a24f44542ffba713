/*
 * Stand-in for the neighbouring sfc app's process-plan service (MftOrderTechnicsService): audits
 * the process plans (sfc_manftech) a filter selects through the audit operation; a failed audit
 * throws a KDBizException with the operation's message.
 */
package kd.mmc.sfc.mservice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class MftOrderTechnicsServiceImpl {

    public void audittechnis(QFilter filter) {
        Object[] ids = Arrays.stream(BusinessDataServiceHelper.load("sfc_manftech", "id", new QFilter[]{filter}))
                .map(DynamicObject::getPkValue).toArray();
        OperationResult result = OperationServiceHelper.executeOperate("audit", "sfc_manftech", ids, null);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
