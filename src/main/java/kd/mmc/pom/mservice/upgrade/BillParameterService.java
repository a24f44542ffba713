/*
 * Upgrade step that writes bill parameters for the pom_mftstock form so that its push layout
 * configuration points at two target forms, then clears the cached copies.
 * beforeExecuteSqlWithResult calls initBillType, which runs repaireLogic. That method builds a
 * full default parameter JSON with localized layout names and calls saveBillParameter for each
 * form in its repair list. saveBillParameter either patches the stored JSON or inserts the default
 * one, writing through saveOrUpdateParam in its own transaction. It then removes the local and
 * parameter-cache entries so later reads pick up the new value.
 */
package kd.mmc.pom.mservice.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.param.ParameterCache;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 单据参数升级
 */
public class BillParameterService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(BillParameterService.class);

    /**
     * Delegates to initBillType with no parameters; the result reports failure when the repair
     * fails, because repaireLogic logs the failure and marks the result.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String qmcRouteKey, String sqlFileName) {
        return initBillType(null);
    }

    public UpgradeResult initBillType(Map<String, Object> params) {

        UpgradeResult result = new UpgradeResult();
        // Success is set before the repair; repaireLogic clears it when it catches an exception.
        result.setSuccess(true);

        repaireLogic(params,result);

        return result;

    }
    /**
     * Builds the default parameter JSON once and applies it to each form in repairBills. Any
     * exception, whether from JSON parsing or the database, is logged with its stack trace and
     * fails the result, and the forms not yet processed are skipped because the try block wraps
     * the whole loop.
     */
    private void repaireLogic(Map<String, Object> params,UpgradeResult result){
        try{
            List<String> repairBills=new ArrayList<>();
            repairBills.add("pom_mftstock");
            
            // The four names are loaded through the resource manager so the stored layout names
            // appear in the current request's language, with the Chinese text as the default.
            String reqEntity=ResManager.loadKDString("生产委外领料申请", "BillParameterService_0", "mmc-pom-mservice", new Object[0]);
            String outEntity=ResManager.loadKDString("生产委外退料申请", "BillParameterService_1", "mmc-pom-mservice", new Object[0]);
            String req=ResManager.loadKDString("生产领料申请", "BillParameterService_2", "mmc-pom-mservice", new Object[0]);
            String out=ResManager.loadKDString("生产退料申请", "BillParameterService_3", "mmc-pom-mservice", new Object[0]);

            // Full parameter template, written only when the form has no stored row yet;
            // pushdrawlayoutconfig joins the two outsourcing names with a full-width semicolon.
            String defaultJson="{\"showmodal\":false,\"linkquerylayoutconfig\":\"\",\"submitandaudit\":false,\"onlyrunconditionrule\":false,\"showsearch\":false,\"showtipduration\":3,\"flexpropgroups\":16,\"printrulelog\":false,\"printconditionvalue\":\"\",\"writebackreport\":false,\"pushdrawlayoutconfig\":\""+reqEntity+"；"+outEntity+"\",\"exchangemainorg_clearbill\":true,\"searchorforfast\":true,\"isenabled\":false,\"isenablesignorg\":false,\"reportstarttime\":\"2025-07-17 14:49:02\",\"bosentryserverfiltersort\":false,\"default_showreport\":false,\"checkexportencrypt\":false,\"_Type_\":\"bos_billparametertpl\",\"secondfield\":\"billno\",\"maxreturndata\":100000,\"f7listformat\":\"name\",\"mul_lan_input_setting\":{\"action\":\"setnull\"},\"linkquerylayoutconfigdata\":\"\",\"recursionapplylock\":true,\"isscrollload\":true,\"primaryfield\":\"billno\",\"softdelete\":false,\"openbillnopagecache\":false,\"listcolumnbasedatafilter\":true,\"isenabledtree\":true,\"searchtype\":\"1\",\"pagesize\":\"10\",\"sortorder\":{\"action\":\"setnull\"},\"daterecycletype\":false,\"iconfield\":{\"action\":\"setnull\"},\"saverecord\":false,\"defaultsort\":true,\"import_entry_number_limit\":20000,\"checkdownloadencrypt\":false,\"wholeconvert\":false,\"resultfrompopupreport\":false,\"billuniquekeys\":{\"action\":\"setnull\"},\"maxpagesize\":\"1000\",\"opbatchcount\":100,\"pushdrawlayoutconfigdata\":\"\",\"opexecutelog\":false,\"reportendtime\":\"2025-07-17 14:54:02\",\"pagerow\":\"20\",\"retainspace\":false,\"showprogressrowcount\":10,\"pushbatchnumbers\":false,\"listfilterbasedatacontrol\":true,\"isviewbill\":false,\"printcondition\":\"\",\"boscarryadminorg\":true,\"enablescheme\":true}";
            // Each array element maps pom_mftstock to one push target form and carries the layout
            // id, number and localized name for both PC and mobile.
            String pushdrawlayoutconfigdata="[{\"fromFormId\":\"pom_mftstock\",\"option\":\"push\",\"toFormId\":\"im_mdc_mftomreqapplybill\",\"pcLayoutIds\":[\"2YY45SSPLPI8\"],\"pcLayoutNumbers\":[\"im_mdc_mftreqapplybill\"],\"pcLayoutNames\":[\""+req+"\"],\"mobileLayoutIds\":[\"2YY45SSPLPI8\"],\"mobileLayoutNumbers\":[\"im_mdc_mftreqapplybill\"],\"mobileLayoutNames\":[\""+req+"\"]},{\"fromFormId\":\"pom_mftstock\",\"option\":\"push\",\"toFormId\":\"im_mdc_mftreturnapplybill\",\"pcLayoutIds\":[\"3EXYVYUG=4V4\"],\"pcLayoutNumbers\":[\"im_mdc_mftreappbill\"],\"pcLayoutNames\":[\""+out+"\"],\"mobileLayoutIds\":[\"3EXYVYUG=4V4\"],\"mobileLayoutNumbers\":[\"im_mdc_mftreappbill\"],\"mobileLayoutNames\":[\""+out+"\"]}]";

            JSONObject defaultJsonObject = JSONObject.parseObject(defaultJson);
            // The layout data is put as a JSON string value rather than a nested array, so it ends
            // up escaped inside the serialized parameter document.
            defaultJsonObject.put("pushdrawlayoutconfigdata", pushdrawlayoutconfigdata);

            defaultJson = defaultJsonObject.toJSONString();


            for(String fromId:repairBills){
                // Every form in the list receives the same defaultJson document, which is used only
                // if that form has no row yet.
                saveBillParameter(fromId,defaultJson);
            }

        }catch (Exception e){
            String errMsg= ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(errMsg);
            result.setSuccess(false);
            result.setErrorInfo(errMsg);
        }
    }



    /**
     * Upserts one form's parameter row. With an existing row, only _Type_, pushdrawlayoutconfig
     * and pushdrawlayoutconfigdata are overwritten and every other stored setting is kept. With no
     * row, the given jsonData is inserted as is.
     */
    public void saveBillParameter(String formId, String jsonData) {
        // 检测T_BAS_BILLPARAMETER是否已存在该单据的参数数据，存在则修改，否则新增
        final String countSql = "SELECT count(*) FROM T_BAS_BILLPARAMETER WHERE FFORMID=?";
        List<SqlParameter> params = new ArrayList<>(10);
        // The list starts with FFORMID only and is reused by all three statements, so its element
        // order must follow the placeholders of each SQL.
        params.add(new SqlParameter(":FFORMID", java.sql.Types.VARCHAR, formId));
        DynamicObjectCollection count = SingleORM.query((DynamicObjectType) null, countSql, params.toArray(new SqlParameter[params.size()]));



        String reqEntity=ResManager.loadKDString("生产委外领料申请", "BillParameterService_0", "mmc-pom-mservice", new Object[0]);
        String outEntity=ResManager.loadKDString("生产委外退料申请", "BillParameterService_1", "mmc-pom-mservice", new Object[0]);
        String req=ResManager.loadKDString("生产领料申请", "BillParameterService_2", "mmc-pom-mservice", new Object[0]);
        String out=ResManager.loadKDString("生产退料申请", "BillParameterService_3", "mmc-pom-mservice", new Object[0]);
        // A null or empty result, or a count of zero, takes the insert path.
        if (count != null && !count.isEmpty() && count.get(0).getLong(0) != 0) {
            final String selectSql = "SELECT fformid,fdata FROM T_BAS_BILLPARAMETER WHERE FFORMID=?";
            // Reuses the params list before FDATA is added, so this query still binds FFORMID
            // alone.
            DynamicObjectCollection datas = SingleORM.query((DynamicObjectType) null, selectSql, params.toArray(new SqlParameter[params.size()]));
            DynamicObject data = datas.get(0);
            // Only a null first row returns early, and that return skips both the write and the
            // cache removal.
            if (Objects.isNull(data)){
                return ;
            }
            String pushdrawlayoutconfigdata="[{\"fromFormId\":\"pom_mftstock\",\"option\":\"push\",\"toFormId\":\"im_mdc_mftomreqapplybill\",\"pcLayoutIds\":[\"2YY45SSPLPI8\"],\"pcLayoutNumbers\":[\"im_mdc_mftreqapplybill\"],\"pcLayoutNames\":[\""+req+"\"],\"mobileLayoutIds\":[\"2YY45SSPLPI8\"],\"mobileLayoutNumbers\":[\"im_mdc_mftreqapplybill\"],\"mobileLayoutNames\":[\""+req+"\"]},{\"fromFormId\":\"pom_mftstock\",\"option\":\"push\",\"toFormId\":\"im_mdc_mftreturnapplybill\",\"pcLayoutIds\":[\"3EXYVYUG=4V4\"],\"pcLayoutNumbers\":[\"im_mdc_mftreappbill\"],\"pcLayoutNames\":[\""+out+"\"],\"mobileLayoutIds\":[\"3EXYVYUG=4V4\"],\"mobileLayoutNumbers\":[\"im_mdc_mftreappbill\"],\"mobileLayoutNames\":[\""+out+"\"]}]";
            JSONObject jsonObject = JSONObject.parseObject(data.getString("fdata"));
            // Setting _Type_ makes the patched document carry the template type even if the stored
            // data lacked it.
            jsonObject.put("_Type_", "bos_billparametertpl");
            jsonObject.put("pushdrawlayoutconfig", reqEntity+"；"+outEntity);
            jsonObject.put("pushdrawlayoutconfigdata", pushdrawlayoutconfigdata);
            final String updateSql = "UPDATE T_BAS_BILLPARAMETER SET FDATA = ? WHERE FFORMID=?";
            // FDATA is inserted at index 0 so the binding order becomes FDATA then FFORMID,
            // matching SET FDATA = ? WHERE FFORMID = ?.
            params.add(0, new SqlParameter(":FDATA", java.sql.Types.VARCHAR, jsonObject.toString()));
            saveOrUpdateParam(params, updateSql, true);
        } else {
            final String insertSql = "INSERT INTO T_BAS_BILLPARAMETER (FFORMID, FDATA) VALUES (?, ?)";
            // Here FDATA is appended after FFORMID, matching the column order (FFORMID, FDATA) of
            // the insert.
            params.add(new SqlParameter(":FDATA", java.sql.Types.VARCHAR, jsonData));
            saveOrUpdateParam(params, insertSql, false);
        }
        // 修改后需要删除缓存
        removeBillParameter(formId);
        // Both the local memory entries and the shared bill-parameter cache are cleared, so
        // neither keeps serving the old data.
        ParameterCache.removeBillParamCache(formId);
    }


    /**
     * 移除单据参数缓存
     * @param entityNumber 单据标识
     */
    public static void removeBillParameter(String entityNumber) {
        // Example: for pom_mftstock with language tag zh_CN, the removed keys are
        // BillParam_pom_mftstock_zh_CN and BillParam_Obj_pom_mftstock; string entries cached under
        // other languages keep their keys.
        LocalMemoryCache localMemoryCache = getLocalCache(CacheKeyUtil.getAcctId());
        localMemoryCache.remove(new String[]{genBillParamCacheKey(entityNumber)});
        localMemoryCache.remove(new String[]{genBillParamDynamicObjectCacheKey(entityNumber)});
    }


    /**
     * 获取单据参数缓存key
     * @param entityNumber 单据标识
     */
    private static String genBillParamCacheKey(String entityNumber) {
        // The language comes from the current RequestContext, so a request context must be present
        // when this runs.
        return "BillParam_" + entityNumber + "_" + RequestContext.get().getLang().getLangTag();
    }

    /**
     * 获取单据参数动态对象缓存key
     * @param entityNumber 单据标识
     */
    private static String genBillParamDynamicObjectCacheKey(String entityNumber) {
        return "BillParam_Obj_" + entityNumber;
    }

    /**
     * The cache is looked up per account id under the SYSTEM_PARAMETER region, with the timeout
     * and size configured here.
     */
    private static LocalMemoryCache getLocalCache(String acctId) {
        // 初始化
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(43200);
        info.setMaxMemSize(10000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(acctId, "SYSTEM_PARAMETER", info);
    }



    /**
     * Binds the parameters in list order, so callers must arrange them to match the placeholders
     * of the statement.
     */
    public static void saveOrUpdateParam(List<SqlParameter> params, String sql, boolean isUpdate) {
        // 用新事务保证提交
        try (TXHandle h = TX.requiresNew()) {
            // Updates go through DB.update and inserts through DB.execute, both on the basedata
            // route.
            if (isUpdate) {
                DB.update(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
            } else {
                DB.execute(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
            }
        }
    }


}
