/*
 * Checks whether the manufacturing-order entries referenced by another document may take part in
 * an operation on that document. mftOrderBizstatus maps the document's entity key to the entry
 * collection and field that hold the order entry id, and gathers those ids. It then queries
 * pom_mftorder for the referenced entries whose bizstatus is neither A nor C, and returns one
 * localized message per hit. An empty list means no blocking entry was found.
 */
package kd.mmc.pom.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.enums.OperateEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.mservice.api.IPomMftOrderService;

/***
 * 生产工单以及生产工单关联单据校验业务服务
 *
 */
public class PomMftOrderImpl implements IPomMftOrderService
{
    private static final Log logger = LogFactory.getLog(PomMftOrderImpl.class);

    /**
     * 校验业务单据关联的生产工单分录的业务状态，返回业务状态不为正常的工单行提示信息
     * @param obj 业务单据
     * @param key  单据标识
     * @param operateKey 操作行为
     * @return 提示信息列表
     * @throws KDBizException
     */
    @Override
    public List<String> mftOrderBizstatus(DynamicObject obj, String key, String operateKey) throws KDBizException {
        List<String> result = new ArrayList<>();
        // entityentry stays empty for keys whose id sits on the header, and that later decides
        // between reading a collection of rows and reading a single field of obj.
        String entityentry = "";
        String mftentryid="";
        switch (key)  {
            case "pom_mftorderreport":
                entityentry="sumentry";
                mftentryid="mftentryid";
                break;
            case "sfc_processreportbill":
                entityentry="sumentry";
                mftentryid="manufactureentryid.id";
                break;
            case "sfc_manftech":
                mftentryid="mftentryseq.id";
                break;
            case "pom_mftstock" :
                mftentryid="orderentryid.id";
                break;
            // Unknown keys leave mftentryid empty, so the method returns an empty list without
            // querying.
            default:
                break;
        }
        if(StringUtils.isNotBlank(mftentryid)){
            List<Long> idList = new ArrayList<>(16);
            if(StringUtils.isNotBlank(entityentry)){
                DynamicObjectCollection cols = obj.getDynamicObjectCollection(entityentry);
                for(DynamicObject col : cols){
                    // Each summary row adds one id. For example, three sumentry rows pointing at
                    // entries 11, 11 and 12 give the list [11, 11, 12], and the in filter matches
                    // entry 11 only once.
                    idList.add(col.getLong(mftentryid));
                }
            }else{
                idList.add(obj.getLong(mftentryid));
            }

            if(!idList.isEmpty()){
                //查询工单业务状态不为正常
                QFilter entryFilter = new QFilter("treeentryentity.id","in",idList);
                QFilter bizstatusFilter = new QFilter("treeentryentity.bizstatus", "not in", new String[] { "A","C" });
                // The text OperateEnum.getValue returns for operateKey fills the third placeholder
                // of each message, after the bill number and the row seq.
                String operateName= OperateEnum.getValue(operateKey);
                // try-with-resources closes the DataSet even when building a message throws.
                try (DataSet ds = QueryServiceHelper.queryDataSet("PomMftOrderImpl-mftOrderBizstatus", "pom_mftorder",
                        "billno,treeentryentity.seq seq ,treeentryentity.bizstatus bizstatus ", new QFilter[] {entryFilter,bizstatusFilter}, "")){
                    while (ds.hasNext()) {
                        Row dsRow = ds.next();
                        String orderno = dsRow.getString("billno");
                        int seq =dsRow.getInteger("seq");
                        result.add(String.format(ResManager.loadKDString("生产工单（编号%1$s）第%2$s行的业务状态不为“正常”，不允许%3$s。","PomMftOrderImpl_6", "mmc-pom-mservice", new Object[0]),orderno, seq,operateName));
                    }
                }
            }
        }
        return result;
    }
}
