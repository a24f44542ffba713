/*
 * Answers bill-relation lookups between manufacturing orders (pom_mftorder) and outsourced orders
 * (om_mftorder). From target to source, it loads the target orders, collects each entry's
 * srcsplitbillnumber and the header parentorderid, resolves the bill numbers to pom_mftorder ids,
 * and keeps only ids that still exist. From source to target, it reads the source bill numbers and
 * ids and finds om_mftorder records whose entries name one of those bill numbers or whose
 * parentorderid is one of those ids. Both directions return a map keyed by entity number that
 * holds ids as strings.
 */
package kd.mmc.pom.mservice.billrelation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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

import org.apache.commons.collections4.CollectionUtils;

/**
 * 生产工单与委外工单关联服务类
 * 通过分录上的srcsplitbillnumber字段及表头的parentorderid字段关联上下游工单
 */
public class PomMftOrderToOmMftOrderRelationServiceImpl implements IRelationService {

    private static Log logger = LogFactory.getLog(PomMftOrderToOmMftOrderRelationServiceImpl.class);

    /**
     * These entity numbers are fixed, so results are always keyed by pomOrderEntity or
     * omOrderEntity, whatever entity number the caller passes.
     */
    private String pomOrderEntity = "pom_mftorder";
    private String omOrderEntity = "om_mftorder";

    /**
     * Blank values and the string 0 are skipped, so that empty references and a zero id never
     * become query values.
     */
    private void addElementNotNullOrZero(Set<String> stringSet, String element) {
        if (StringUtils.isNotBlank(element) && !"0".equals(element)) {
            stringSet.add(element);
        }
    }

    @Override
    public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> tpks,
                                                                 Map<String, Object> extraParams) {
        logger.info("kd.mmc.pom.mservice.billrelation.PomMftOrderToOmMftOrderRelationServiceImpl.getDirectSrcBillByTargetBill start,tpks:" + tpks);
        if (tpks.isEmpty()) {
            return new HashMap<>();
        }
        // The primary key type decides how the string ids reach the filter. For a long key each
        // entry is parsed, and a non-numeric id throws NumberFormatException; for other key types
        // the strings are used as they are.
        ISimpleProperty prop = EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();
        Object[] pks = tpks.toArray();
        if (prop instanceof LongProp) {
            for (int i = 0; i < pks.length; i++) {
                pks[i] = Long.valueOf(tpks.get(i));
            }
        }
        logger.info("kd.mmc.pom.mservice.billrelation.PomMftOrderToOmMftOrderRelationServiceImpl.getDirectSrcBillByTargetBill pks:" + pks);

        String selectProperties = "treeentryentity.srcsplitbillnumber,parentorderid";

        // Only the split-source bill number and the parent order id are loaded, which is all the
        // later steps read.
        DynamicObject[] targetObjs =
                BusinessDataServiceHelper.load(targetEntityNumber, selectProperties, new QFilter("id", "in", pks).toArray());
        if (targetObjs == null || targetObjs.length < 1) {
            logger.info(String.format("targetObjs[%1$s] PK in [%2$s] is null.", targetEntityNumber, StringUtils.join(pks, ",")));
            return new HashMap<String, Set<String>>();
        }
        Set<String> splitSrcBillNoSet = new HashSet<>(16);
        Set<String> parentOrderIdSet = new HashSet<>(16);

        // Example: an order whose entries carry MO-1, MO-1 and a blank value, with parentorderid
        // 0, yields splitSrcBillNoSet {MO-1} and an empty parentOrderIdSet.
        for (DynamicObject targetObj : targetObjs) {
            DynamicObjectCollection entrys = targetObj.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrys) {
                addElementNotNullOrZero(splitSrcBillNoSet, entry.getString("srcsplitbillnumber"));
            }
            addElementNotNullOrZero(parentOrderIdSet, targetObj.getString("parentorderid"));
        }
        logger.info("kd.mmc.pom.mservice.billrelation.PomMftOrderToOmMftOrderRelationServiceImpl.getDirectSrcBillByTargetBill parentOrderIdSet:" + parentOrderIdSet);
        // Bill numbers must first be resolved to pom_mftorder primary keys, because the result
        // holds ids.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(pomOrderEntity,
                new QFilter("billno", "in", splitSrcBillNoSet).toArray(), "", -1);
        Set<String> ids = new HashSet<>(16);
        for (Object id : idList) {
            ids.add(String.valueOf(id));
        }
        logger.info("kd.mmc.pom.mservice.billrelation.PomMftOrderToOmMftOrderRelationServiceImpl.getDirectSrcBillByTargetBill ids:" + ids);
        // Parent ids are merged as read, without a lookup, and queryPkIds then drops any that no
        // longer match a pom_mftorder record.
        ids.addAll(parentOrderIdSet);
        Map<String, Set<String>> ret = new HashMap<>();
        ret.put(pomOrderEntity, queryPkIds(pomOrderEntity, ids));
        return ret;
    }

    /**
     * Narrows ids to those that exist in entity by querying its id column. A blank entity or an
     * empty set returns an empty set without querying. Each string is parsed as a long, so a
     * non-numeric id throws NumberFormatException.
     */
    public Set<String> queryPkIds(String entity, Set<String> ids) {
        Set<String> result = new HashSet<>(16);
        if (StringUtils.isNotBlank(entity) && CollectionUtils.isNotEmpty(ids)) {
            Set<Long> longIds = new HashSet<>(16);
            for (String id : ids) {
                longIds.add(Long.valueOf(id));
            }
            QFilter qFilter = new QFilter("id", "in", longIds);
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryPkIds", entity, "id",
                    new QFilter[]{qFilter}, "")) {
                if (null != ds) {
                    for (Row row : ds) {
                        result.add(row.getString("id"));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNumber, List<String> spks,
                                                                 Map<String, Object> extraParams) {
        logger.info("kd.mmc.pom.mservice.billrelation.PomMftOrderToOmMftOrderRelationServiceImpl.getDirectTargetBillBySrcBill start,spks:" + spks);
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
        logger.info("kd.mmc.pom.mservice.billrelation.PomMftOrderToOmMftOrderRelationServiceImpl.getDirectSrcBillByTargetBill pks:" + pks);


        // Only id and billno are needed: the bill numbers are matched against srcsplitbillnumber
        // on target entries, and the ids against parentorderid.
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
            // The cast requires the loaded primary key value of the source entity to be a Long.
            billIds.add((Long) srcObj.getPkValue());
        }
        QFilter qFilter = new QFilter("treeentryentity.srcsplitbillnumber", "in", billNums);
        // The or clause lets a target be found through either link, and an order that matches both
        // appears once because the ids are collected into a set.
        qFilter.or("parentorderid", "in", billIds);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(omOrderEntity, qFilter.toArray(), "", -1);
        Set<String> ids = new HashSet<>(16);
        for (Object id : idList) {
            ids.add(String.valueOf(id));
        }

        Map<String, Set<String>> ret = new HashMap<>();
        // Unlike the reverse lookup, the target ids come straight from the query and are not
        // passed through queryPkIds.
        ret.put(omOrderEntity, ids);

        logger.info("kd.mmc.pom.mservice.billrelation.PomMftOrderToOmMftOrderRelationServiceImpl.getDirectTargetBillBySrcBill ids:" + ids);
        return ret;
    }

}
