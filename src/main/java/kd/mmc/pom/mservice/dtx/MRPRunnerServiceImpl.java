/*
 * Eventual-consistency step that starts an MRP run for one record. It loads the record by id and
 * entityName outside the caller's transaction. It then passes the record to the pomStarter method
 * of the mrp app's IMRPRunnerApi business service. It returns null whether or not the call was
 * made.
 */
package kd.mmc.pom.mservice.dtx;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 调用mrp运行服务
 */
public class MRPRunnerServiceImpl extends EventualConsistencyService {

	@Override
	public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        if (null != param) {
            final CommonParam commonParam = (CommonParam) param;
            final Long id = (Long) commonParam.get("id");
            final String entityName = (String) commonParam.get("entityName");
            // A zero id or an empty entity name skips the load and the remote call.
            if (id != 0 && StringUtils.isNotEmpty(entityName)) {
                try (TXHandle tx = TX.notSupported()) {
                    final DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(id,
                            MetadataServiceHelper.getDataEntityType(entityName));
                	// Exceptions from the remote call are not caught here and propagate out of
                	// execute.
                	DispatchServiceHelper.invokeBizService("mmc", "mrp", "IMRPRunnerApi", "pomStarter", new Object[] { caculateLog });
               
                }
            }
        }
        return null;
    }
}
