/*
 * Eventual-consistency step that loads the orders named by ids and entityName. It passes them,
 * with the caller's OperateOption, to AtomServiceUtils.transBeginWork, outside the caller's
 * transaction. Before that it sets ignoreHasWorkBill to "true" on the option. KDBizException is
 * rethrown through KDTXUtils.throwExceptionWithFlag, and the method always returns null.
 */
package kd.mmc.pom.mservice.dtx;

import java.util.List;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.pom.common.mftorder.utils.AtomServiceUtils;

/**
 * 生产订单下达
 */
public class TransBeginWorkServiceImpl extends EventualConsistencyService {
    @Override
    public DtxResponse execute(final Object param, Object lastReturn) throws Exception {
        if (null != param) {
            final CommonParam commonParam = (CommonParam) param;
            final List<Long> ids = (List<Long>) commonParam.get("ids");
            final String entityName = (String) commonParam.get("entityName");
            final OperateOption operation = (OperateOption) commonParam.get("operation");
            // This runs before the ids check, so param must always carry an "operation" option,
            // and it is changed even when no orders are loaded.
            operation.setVariableValue("ignoreHasWorkBill","true");
            if (ids != null && StringUtils.isNotEmpty(entityName)) {
                try (TXHandle tx = TX.notSupported()) {
                    // 查询订单
                    final DynamicObject[] orders = BusinessDataServiceHelper.load(ids.toArray(),
                            MetadataServiceHelper.getDataEntityType(entityName));
                    // All loaded orders go in one call, with the option that now has
                    // ignoreHasWorkBill set.
                    AtomServiceUtils.transBeginWork(orders,operation,entityName);

                } catch (KDBizException e) {
                    // Only KDBizException gets the flagged rethrow; other exceptions propagate
                    // unchanged.
                    KDTXUtils.throwExceptionWithFlag(e);
                }
            }
        }
        return null;
    }
}
