/*
 * Eventual-consistency step that recalculates use quantities for the given order entry ids of the
 * named order entity through StockCulUtils. It does nothing when the id list or the order name is
 * missing, and it always returns null.
 */
package kd.mmc.pom.mservice.dtx;

import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

/**
 * @Description 批量更新领用量
 */
public class BatchCulUseQtyImpl extends EventualConsistencyService {


    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {


        if (null != param) {
            final CommonParam commonParam = (CommonParam) param;
            final List<Long> orderEntryIdList = (List<Long>) commonParam.get("orderEntryIdList");
            final String orderName = (String) commonParam.get("orderName");
            if (orderEntryIdList != null && StringUtils.isNotEmpty(orderName)) {
                StockCulUtils.batchCulUseQtyByOrderEntryId(orderEntryIdList, orderName);
            }
        }

        return null;
    }

}
