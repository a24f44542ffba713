/*
 * Resolves source and target links between manufacturing orders of the same entity. It uses two
 * links: entry srcsplitbillnumber values that name a source bill number, and the header
 * parentorderid. Both lookups accept string ids, convert them to longs when the entity's primary
 * key is a LongProp, load only the needed fields, and return a map with the single key
 * pom_mftorder. The source lookup adds parent ids as read, without checking that they still exist.
 */
package kd.mmc.pom.mservice.billrelation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IRelationService;

/**
 * 生产工单之间的关联服务类
 * 通过分录上的srcsplitbillnumber字段及表头的parentorderid字段关联上下游工单
 */
public class PomMftOrderToPomMftOrderRelationServiceImpl implements IRelationService {

    private static Log logger = LogFactory.getLog(PomMftOrderToPomMftOrderRelationServiceImpl.class);

    /**
     * Results are always keyed by this entity number, whatever entity number the caller passes in.
     */
    private String orderEntity = "pom_mftorder";

    /**
     * Skips blank strings and 0, so empty references never become query values.
     */
    private void addElementNotNullOrZero(Set<String> stringSet, String element) {
        if (StringUtils.isNotBlank(element) && !"0".equals(element)) {
            stringSet.add(element);
        }
    }

    @Override
    public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> tpks,
                                                                 Map<String, Object> extraParams) {
        if (tpks.isEmpty()) {
            return new HashMap<>();
        }
        ISimpleProperty prop = EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();
        Object[] pks = tpks.toArray();
        // For a long primary key each id string is parsed, so a non-numeric string throws
        // NumberFormatException.
        if (prop instanceof LongProp) {
            for (int i = 0; i < pks.length; i++) {
                pks[i] = Long.valueOf(tpks.get(i));
            }
        }

        String selectProperties = "treeentryentity.srcsplitbillnumber,parentorderid";

        DynamicObject[] targetObjs =
                BusinessDataServiceHelper.load(targetEntityNumber, selectProperties, new QFilter("id", "in", pks).toArray());
        if (targetObjs == null || targetObjs.length < 1) {
            logger.info(String.format("targetObjs[%1$s] PK in [%2$s] is null.", targetEntityNumber, StringUtils.join(pks, ",")));
            return new HashMap<String, Set<String>>();
        }
        Set<String> splitSrcBillNoSet = new HashSet<>(16);
        Set<String> parentOrderIdSet = new HashSet<>(16);

        // Example: two orders whose entries both carry MO-7, with parentorderid 0 and 55, give
        // splitSrcBillNoSet {MO-7} and parentOrderIdSet {55}; if MO-7 resolves to id 40, the
        // result holds 40 and 55.
        for (DynamicObject targetObj : targetObjs) {
            DynamicObjectCollection entrys = targetObj.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrys) {
                addElementNotNullOrZero(splitSrcBillNoSet, entry.getString("srcsplitbillnumber"));
            }
            addElementNotNullOrZero(parentOrderIdSet, targetObj.getString("parentorderid"));
        }

        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(orderEntity,
                new QFilter("billno", "in", splitSrcBillNoSet).toArray(), "", -1);
        Set<String> ids = new HashSet<>(16);
        for (Object id : idList) {
            ids.add(String.valueOf(id));
        }
        // parentorderid already holds an id, so it is added without a lookup, unlike bill numbers,
        // which must first be resolved.
        ids.addAll(parentOrderIdSet);
        Map<String, Set<String>> ret = new HashMap<>();
        ret.put(orderEntity, ids);
        return ret;
    }

    @Override
    public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNumber, List<String> spks,
                                                                 Map<String, Object> extraParams) {
        if (spks.isEmpty()) {
            return new HashMap<>();
        }
        ISimpleProperty prop = EntityMetadataCache.getDataEntityType(srcEntityNumber).getPrimaryKey();
        Object[] pks = spks.toArray();
        if (prop instanceof LongProp) {
            for (int i = 0; i < pks.length; i++) {
                pks[i] = Long.valueOf(spks.get(i));
            }
        }

        DynamicObject[] srcObjs = BusinessDataServiceHelper.load(srcEntityNumber, "id,billno",
                new QFilter("id", "in", pks).toArray());
        if (srcObjs == null || srcObjs.length < 1) {
            logger.info(String.format("srcObjs[%1$s] PK in [%2$s] is null", srcEntityNumber, StringUtils.join(pks, ",")));
            return new HashMap<String, Set<String>>();
        }
        Set<String> billNums = new HashSet<>(16);
        Set<Long> billIds = new HashSet<>(16);
        for (DynamicObject srcObj : srcObjs) {
            String billNo = srcObj.getString("billno");
            billNums.add(billNo);
            // The cast requires the loaded primary key value to be a Long.
            billIds.add((Long) srcObj.getPkValue());
        }
        QFilter qFilter = new QFilter("treeentryentity.srcsplitbillnumber", "in", billNums);
        // A child order is found either through an entry that names the source bill number or
        // through its header parent id, and the set removes duplicates when both links point at
        // the same order.
        qFilter.or("parentorderid", "in", billIds);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(orderEntity, qFilter.toArray(), "", -1);
        Set<String> ids = new HashSet<>(16);
        for (Object id : idList) {
            ids.add(String.valueOf(id));
        }
        Map<String, Set<String>> ret = new HashMap<>();
        ret.put(orderEntity, ids);

        return ret;
    }
}
