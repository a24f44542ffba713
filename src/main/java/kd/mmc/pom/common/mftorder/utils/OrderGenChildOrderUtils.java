/*
 * Helpers behind the child-order SDK: the dialog's show parameter, bill-type parameters and the
 * default business type, transaction types, estimated scrap and planned begin date of an order
 * entry, querying and deleting the child orders of order entries (orders whose header
 * parentorderid and parententryid name the parent order and entry; an audited child blocks the
 * delete), the inventory orgs of a manufacturing org, and the expansion of a configured BOM,
 * optionally through caller-owned caches.
 */
package kd.mmc.pom.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 子工单生成工具类
 */
public class OrderGenChildOrderUtils {

    /** 创建页面显示参数：表单、标题及关闭回调 */
    public static FormShowParameter createShowParameter(String caption, IFormPlugin plugin, String action, String formId) {
        // Builds a new parameter on each call; the close callback carries the caller's plugin and
        // action id unchanged, which the test checks by identity and by value.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.setCloseCallBack(new CloseCallBack(plugin, action));
        return parameter;
    }

    /** 单据类型参数中的默认业务类型（bd_biztype），无参数时为null */
    public static DynamicObject getDefalutBizType(String formId, Long billTypeId, String paramFormId) {
        // The parameter record holds only a reference to the business type, so it is reloaded by
        // primary key as a full bd_biztype record so fields such as number can be read. billTypeId
        // must not be null, because it is unboxed to long for this call.
        DynamicObject bizType = (DynamicObject) getBillTypeParameter(formId, billTypeId, paramFormId, "biztype");
        return bizType == null ? null : BusinessDataServiceHelper.loadSingle(bizType.getPkValue(), "bd_biztype");
    }

    /** 参数表单paramFormId中表单formId、单据类型billTypeId的参数propertyName的值，无参数时为null */
    public static Object getBillTypeParameter(String formId, long billTypeId, String paramFormId, String propertyName) {
        // Only the requested property is loaded, and a record must match both the form and the
        // bill type to count.
        DynamicObject[] params = BusinessDataServiceHelper.load(paramFormId, propertyName,
                new QFilter[]{new QFilter("formid", "=", formId), new QFilter("billtype", "=", billTypeId)});
        // When several records match, the first one wins. A record whose property is empty also
        // gives null, so callers cannot tell that apart from having no record.
        return params.length == 0 ? null : params[0].get(propertyName);
    }

    /** 事务类型中标记为默认的一个，无则为null */
    public static DynamicObject getDefaultTranscationType(Object bizTypeid, String pomorom, Long orgid) {
        // Keeps the order of getTranscationTypes, so if more than one type is marked default, the
        // first one listed is returned.
        for (DynamicObject type : getTranscationTypes(bizTypeid, pomorom, orgid)) {
            if (type.getBoolean("isdefault")) {
                return type;
            }
        }
        return null;
    }

    /** 业务类型下、生产(pom)或委外(om)工单可用、组织orgid可使用的已启用事务类型 */
    public static List<DynamicObject> getTranscationTypes(Object bizTypeid, String pomorom, Long orgid) {
        // All four conditions must hold. The use-org condition looks at entry rows, so a type
        // matches if any one of its rows names orgid; for example, a type used by orgs 101 and 100
        // counts for org 100.
        QFilter filter = new QFilter("biztype", "=", bizTypeid).and("pomorom", "=", pomorom)
                .and("enable", "=", true).and("useorgentry.useorg", "=", orgid);
        // Only id and isdefault are loaded. Arrays.asList gives a fixed-size list over the loaded
        // array, so callers cannot add or remove items.
        return Arrays.asList(BusinessDataServiceHelper.load("mpdm_transactiontype", "id,isdefault", filter.toArray()));
    }

    /** 预计废品数量 = 固定损耗 + 分录数量 × 损耗率 */
    public static BigDecimal calEstscrapqty(DynamicObject mftOrderEntry, DynamicObject planinfo) {
        // The rate is a fraction, not a percent. For example, fixscrap 2, qty 100 and scraprate
        // 0.05 give 2 + 5.00 = 7.00; the result keeps the product's scale.
        return planinfo.getBigDecimal("fixscrap")
                .add(mftOrderEntry.getBigDecimal("qty").multiply(planinfo.getBigDecimal("scraprate")));
    }

    /** 计划开工日期 = 分录计划完工日期 - 物料提前期（天） */
    public static Date getPlanBeginDate(DynamicObject materialPlan, DynamicObject entry) {
        // The calendar uses the default time zone, so the day arithmetic follows that zone's
        // calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(entry.getDate("planendtime"));
        // Lead time counts in calendar days and the time of day is kept. For example, 17:00 on day
        // 10 with leadtime 3 gives 17:00 on day 7, and month boundaries are handled by Calendar.
        calendar.add(Calendar.DAY_OF_MONTH, -materialPlan.getInt("leadtime"));
        return calendar.getTime();
    }

    /** 删除工单分录的子工单，有已审核的子工单时不删除并报错 */
    public static void deleteChildOrder(String orderEntity, Object orderid, Object billno, Object orderEntryid, String orderEntryseq) {
        // Children are matched by the header fields that name the parent order and entry. The same
        // filter drives both the audited check and the delete, so both see the same set of
        // children.
        QFilter filter = new QFilter("parentorderid", "=", orderid).and("parententryid", "=", orderEntryid);
        // Billstatus C counts as audited. The check runs before anything is deleted, so one
        // audited child leaves all of that entry's children in place.
        DynamicObject audited = QueryServiceHelper.queryOne(orderEntity, "billno",
                new QFilter[]{filter, new QFilter("billstatus", "=", "C")});
        if (audited != null) {
            throw auditedChild(billno, orderEntryseq, audited.getString("billno"));
        }
        // Once the check passes, every child of the entry is deleted whatever its other status,
        // such as A or B.
        DeleteServiceHelper.delete(orderEntity, filter.toArray());
    }

    /** 批量删除工单分录的子工单，有已审核的子工单时不删除并报错 */
    public static void batchDeleteChildOrder(String orderEntity, Set<Object> orderids, Set<Object> orderEntryids) {
        // The two in conditions are applied separately, so any listed order id paired with any
        // listed entry id matches; for example, order 1000 would also match entry 3001.
        QFilter filter = new QFilter("parentorderid", "in", orderids).and("parententryid", "in", orderEntryids);
        // Only one audited child is reported, whichever one the query returns first.
        DynamicObject audited = QueryServiceHelper.queryOne(orderEntity, "billno, parentorderid, parententryid",
                new QFilter[]{filter, new QFilter("billstatus", "=", "C")});
        if (audited != null) {
            // The batch caller passes no bill number or row number, so both are read from the
            // parent order. The entry's seq is aliased so the audited child's parententryid picks
            // the row.
            DynamicObject parent = QueryServiceHelper.queryOne(orderEntity, "billno, treeentryentity.seq AS seq",
                    new QFilter[]{new QFilter("id", "=", audited.get("parentorderid")),
                            new QFilter("treeentryentity.id", "=", audited.get("parententryid"))});
            // Gives the same message as deleteChildOrder, so callers see one wording for both
            // paths.
            throw auditedChild(parent.getString("billno"), parent.getString("seq"), audited.getString("billno"));
        }
        // Runs only when no matched child is audited; otherwise nothing in the batch is deleted.
        DeleteServiceHelper.delete(orderEntity, filter.toArray());
    }

    /** 子工单已审核、不能删除的异常 */
    private static KDBizException auditedChild(Object billno, Object entrySeq, String childBillno) {
        // The localized template fills its placeholders by position: parent bill number, row
        // number, then child bill number. The exception is returned rather than thrown, so callers
        // write throw and the compiler sees the path end.
        return new KDBizException(String.format(ResManager.loadKDString("工单%1$s第%2$s行的子工单%3$s已审核，不能删除。",
                "OrderGenChildOrderUtils_0", "mmc-pom-mservice", new Object[0]), billno, entrySeq, childBillno));
    }

    /** 工单分录已有子工单的单据编号 */
    public static List<String> queryExistsChildOrder(String orderEntity, Object orderid, Object billno, List<Object> orderEntryids) {
        List<String> billnos = new ArrayList<>();
        // Covers one parent order and any number of its entries.
        QFilter filter = new QFilter("parentorderid", "=", orderid).and("parententryid", "in", orderEntryids);
        // Bill numbers come back in query order, and an entry with no children adds nothing.
        for (DynamicObject child : QueryServiceHelper.query(orderEntity, "billno", filter.toArray())) {
            billnos.add(child.getString("billno"));
        }
        return billnos;
    }

    /** 生产组织可入库的库存组织：自身及组织关系（bd_orgrelation）中对应的库存组织 */
    public static List<Long> getInwareOrgFilter(Long mftOrg) {
        List<Long> orgIds = new ArrayList<>();
        // The manufacturing org itself always comes first, followed by its related inventory orgs
        // in query order. Duplicates are not removed.
        orgIds.add(mftOrg);
        for (DynamicObject relation : QueryServiceHelper.query("bd_orgrelation", "invorg",
                new QFilter("mftorg", "=", mftOrg).toArray())) {
            orgIds.add(relation.getLong("invorg"));
        }
        return orgIds;
    }

    /** 展开配置BOM，先查调用方的结果缓存，展开结果存入两处缓存 */
    public static JSONObject getExpandConfigBom(DistributeSessionlessCache cache, Date searchTime,
                                                boolean isNeedProRoute, Long configCodeId, BigDecimal qty, Long routedId,
                                                Map<String, String> bomResultCacheMap, String modelStr, Long masterid, Long orgId) {
        // The key joins every input with underscores. searchTime is in milliseconds, so two times
        // on the same day give different keys. qty uses toPlainString, so 10 and 10.0 give
        // different keys. A null id appears as the text null. searchTime and qty must not be null.
        String key = String.join("_", String.valueOf(searchTime.getTime()), String.valueOf(isNeedProRoute),
                String.valueOf(configCodeId), qty.toPlainString(), String.valueOf(routedId), modelStr,
                String.valueOf(masterid), String.valueOf(orgId));
        // The caller's map is checked first, then the shared cache, and the BOM is expanded only
        // if both miss.
        String result = bomResultCacheMap.get(key);
        if (result == null) {
            result = cache.get(key);
        }
        if (result == null) {
            result = JSON.toJSONString(expandConfigBom(searchTime, isNeedProRoute, configCodeId, qty, routedId, modelStr,
                    masterid, orgId));
            // Only a freshly expanded result is written to the shared cache.
            cache.put(key, result);
        }
        // The map is filled on every path, including a cache hit, so later calls with the same map
        // skip the cache.
        bomResultCacheMap.put(key, result);
        // Each call parses the stored string into a new object, so changes a caller makes do not
        // reach the cached text.
        return JSON.parseObject(result);
    }

    /**
     * 展开配置BOM：物料masterid在组织orgId于searchTime有效的BOM（bd_bom），取无配置号及配置号为configCodeId的
     * 分录，用量 = num × 分子 / 分母；isNeedProRoute时带工艺路线（routId，未给时取BOM的）。无BOM时为null
     */
    public static JSONObject expandConfigBom(Date searchTime, boolean isNeedProRoute, Long configCodeId,
                                             BigDecimal num, Long routId,
                                             String modelStr, Long masterid,
                                             Long orgId) {
        // Both ends of the validity window count as valid, and the org is matched on the BOM's
        // createorg.
        QFilter filter = new QFilter("material", "=", masterid).and("createorg", "=", orgId)
                .and("effectdate", "<=", searchTime).and("expdate", ">=", searchTime);
        DynamicObject[] boms = BusinessDataServiceHelper.load("bd_bom",
                "id,route,entry.material,entry.configuredcode,entry.qtynumerator,entry.qtydenominator", filter.toArray());
        // No valid BOM gives null. When several are valid, the first loaded is used.
        if (boms.length == 0) {
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("bom", boms[0].getPkValue());
        JSONArray entries = new JSONArray();
        for (DynamicObject line : boms[0].getDynamicObjectCollection("entry")) {
            if (line.get("configuredcode") == null || Long.valueOf(line.getLong("configuredcode")).equals(configCodeId)) {
                JSONObject entry = new JSONObject();
                entry.put("entryid", line.getPkValue());
                entry.put("material", line.getLong("material"));
                // Divides with 16-digit DECIMAL64 precision. For example, num 10 with 1/4 gives
                // 2.5, and with 2/1 gives 20. A zero denominator throws ArithmeticException.
                entry.put("qty", num.multiply(line.getBigDecimal("qtynumerator"))
                        .divide(line.getBigDecimal("qtydenominator"), MathContext.DECIMAL64));
                entries.add(entry);
            }
        }
        result.put("entries", entries);
        if (isNeedProRoute) {
            // A given routId wins over the BOM's own route. When no route is needed, the route key
            // is left out entirely.
            result.put("route", routId != null ? routId : boms[0].getLong("route"));
        }
        return result;
    }
}
