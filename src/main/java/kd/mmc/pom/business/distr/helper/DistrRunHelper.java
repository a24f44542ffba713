/*
 * Starts a distribution run for a plan program. The plan program is found by its number among
 * the pom_planprogram records; a new mrp_caculate_log record is saved for the run with the running
 * calculatestatus and handed to the mrp app's IMRPRunnerApi.pomStarter through the dispatch, as
 * MRPRunnerServiceImpl does. The run id is that record's id; 0 means no run was started, and msg
 * then says why. getDistrExecStatus of DistrpPlanServiceImpl later reads the record's status.
 */
package kd.mmc.pom.business.distr.helper;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 分配运算执行帮助类
 */
public class DistrRunHelper {

    /** 选单数据缓存区域，缓存值为所选单据ID的JSON数组 */
    public static final String SELECT_CACHE_REGION = "pom_distrselect";

    /** 运算状态：运算中 */
    private static final String STATUS_RUNNING = "B";

    public static Long triggerDistrExec(String runNumber, StringBuilder msg) {
        DynamicObject caculateLog = newCaculateLog(runNumber, msg);
        return caculateLog == null ? 0L : startRun(caculateLog, msg);
    }

    public static Long triggerDistrExec(String runNumber, StringBuilder msg, String entityId, String opKey,
                                        String idFieldName, String algoCacheId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(SELECT_CACHE_REGION);
        String selectedIds = cache.get(algoCacheId);
        if (StringUtils.isEmpty(selectedIds) || JSONArray.parseArray(selectedIds).isEmpty()) {
            msg.append(ResManager.loadKDString("选单的数据不存在或者已过期，请重新选择数据。", "DistrRunHelper_1",
                    "mmc-pom-mservice", new Object[0]));
            return 0L;
        }
        DynamicObject caculateLog = newCaculateLog(runNumber, msg);
        if (caculateLog == null) {
            return 0L;
        }
        caculateLog.set("entityid", entityId);
        caculateLog.set("opkey", opKey);
        caculateLog.set("idfieldname", idFieldName);
        caculateLog.set("selectedids", selectedIds);
        return startRun(caculateLog, msg);
    }

    /** 按计划方案编号生成运算中的运算日志；方案不存在时记录提示并返回null */
    private static DynamicObject newCaculateLog(String runNumber, StringBuilder msg) {
        DynamicObject planProgram = QueryServiceHelper.queryOne("pom_planprogram", "id,number",
                new QFilter[]{new QFilter("number", "=", runNumber)});
        if (planProgram == null) {
            msg.append(String.format(ResManager.loadKDString("计划方案（编号%1$s）不存在。", "DistrRunHelper_0",
                    "mmc-pom-mservice", new Object[0]), runNumber));
            return null;
        }
        DynamicObject caculateLog = BusinessDataServiceHelper.newDynamicObject("mrp_caculate_log");
        caculateLog.set("planprogram", planProgram.getLong("id"));
        caculateLog.set("runnumber", runNumber);
        caculateLog.set("calculatestatus", STATUS_RUNNING);
        caculateLog.set("createtime", new Date());
        return caculateLog;
    }

    /** 保存运算日志并调用mrp运算服务，返回日志ID */
    private static Long startRun(DynamicObject caculateLog, StringBuilder msg) {
        SaveServiceHelper.save(new DynamicObject[]{caculateLog});
        DispatchServiceHelper.invokeBizService("mmc", "mrp", "IMRPRunnerApi", "pomStarter",
                new Object[]{caculateLog});
        msg.append(ResManager.loadKDString("分配运算已启动。", "DistrRunHelper_2", "mmc-pom-mservice", new Object[0]));
        return (Long) caculateLog.getPkValue();
    }
}
