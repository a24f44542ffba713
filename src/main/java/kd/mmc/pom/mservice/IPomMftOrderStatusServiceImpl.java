/*
 * Suspends and resumes manufacturing orders in bulk by rewriting the bizstatus of every
 * treeentryentity row on each order: hangUpOrder writes B and unHangUpOrder writes A. Both load
 * only the entry collection and its status field, change them in memory, save all loaded orders in
 * one call and log the count. The current status is never checked, so calling either method twice
 * just writes the same value again.
 */
package kd.mmc.pom.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.mservice.api.IPomMftOrderStatusService;

public class IPomMftOrderStatusServiceImpl implements IPomMftOrderStatusService {
    private static final Log logger = LogFactory.getLog(IPomMftOrderStatusServiceImpl.class);

    @Override
    public void hangUpOrder(List<Long> orderIds) {
        // A null or empty list returns before any load or logging, so nothing is saved.
        if (null == orderIds || orderIds.size() == 0)
            return;
        logger.info(String.format("开始调用生产工单挂起服务:%s",orderIds));
        // 获取到相关的工单
        QFilter qId = new QFilter("id","in",orderIds);
        // Ids that match no order are dropped without notice, so the loaded array can be shorter
        // than orderIds, and the closing log counts loaded orders rather than requested ids.
        DynamicObject[] pom_mftorders=
                BusinessDataServiceHelper.load("pom_mftorder","treeentryentity,treeentryentity.bizstatus",new QFilter[]{qId});
        for (DynamicObject order : pom_mftorders) {
            // 获取分录
            DynamicObjectCollection treeentryentity = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject row : treeentryentity)
            {
                row.set("bizstatus","B");
            }
        }
        // 保存
        if (pom_mftorders.length > 0) {
            // All rows are changed before saving, so every order is written in a single batch;
            // when nothing was loaded the save call is skipped.
            SaveServiceHelper.save(pom_mftorders);
        }
        logger.info(String.format("结束调用生产工单挂起服务,共挂起工单条数:%s",pom_mftorders.length));
    }

    @Override
    public void unHangUpOrder(List<Long> orderIds) {
        // Same guard and flow as hangUpOrder; only the value written to bizstatus differs.
        if (null == orderIds || orderIds.size() == 0)
            return;
        logger.info(String.format("开始调用生产工单反挂起服务:%s",orderIds));
        // 获取到相关的工单
        QFilter qId = new QFilter("id","in",orderIds);
        DynamicObject[] pom_mftorders=
                BusinessDataServiceHelper.load("pom_mftorder","treeentryentity,treeentryentity.bizstatus",new QFilter[]{qId});
        for (DynamicObject order : pom_mftorders) {
            // 获取分录
            DynamicObjectCollection treeentryentity = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject row : treeentryentity)
            {
                row.set("bizstatus","A");
            }
        }
        // 保存
        if (pom_mftorders.length > 0) {
            SaveServiceHelper.save(pom_mftorders);
        }
        logger.info(String.format("结束调用生产工单挂起服务,共反挂起工单条数:%s",pom_mftorders.length));
    }
}
