/*
 * Exposes the distribution run as a service. Both triggerDistrExec overloads hand the work to
 * DistrRunHelper, which fills a message buffer and returns a run id. Each overload packs the
 * outcome into a map with the keys success, id and desc. getDistrExecStatus is then called with
 * that id to read calculatestatus from the matching mrp_caculate_log record.
 */
package kd.mmc.pom.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.business.distr.helper.DistrRunHelper;
import kd.mmc.pom.mservice.api.IDistrpPlanService;

/**
 * MRP的零散对外服务-算法接口实现
 */
public class DistrpPlanServiceImpl implements IDistrpPlanService {

    @Override
    public Map<String, Object> triggerDistrExec(String runNumber) {
        Map<String, Object> result = new HashMap<>(16);
        StringBuilder msg = new StringBuilder();
        Long id = DistrRunHelper.triggerDistrExec(runNumber, msg);
        // success is true only for a positive id, so a null or zero id from the helper counts as
        // failure while the id itself is still returned unchanged.
        result.put("success", id != null && id > 0);
        result.put("id", id);
        result.put("desc", msg.toString());
        return result;
    }

    @Override
    public Map<String, Object> triggerDistrExec(String runNumber, String entityId, String opKey,
                                                String idFieldName, String algoCacheId) {
        Map<String, Object> result = new HashMap<>(16);
        StringBuilder msg = new StringBuilder();
        // Without a cache id the helper is never called: the result carries id 0 and a localized
        // message asking the user to select the data again.
        if (StringUtils.isEmpty(algoCacheId)) {
            result.put("success", false);
            result.put("id", 0L);
            String errmsg = ResManager.loadKDString("选单的数据不存在或者已过期，请重新选择数据。", "DistrpPlanServiceImpl_0",
                    "mmc-pom-mservice", new Object[0]);
            result.put("desc", errmsg);
            return result;
        }
        Long id = DistrRunHelper.triggerDistrExec(runNumber, msg, entityId, opKey, idFieldName, algoCacheId);
        result.put("success", id != null && id > 0);
        result.put("id", id);
        result.put("desc", msg.toString());
        return result;
    }

    @Override
    public String getDistrExecStatus(Long id) {
        // E is what the caller receives when no mrp_caculate_log row has this id.
        String status = "E";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mrp_caculate_log", "calculatestatus", new QFilter[]{new QFilter("id", "=", id)});
        if (dynamicObject != null) {
            status = dynamicObject.getString("calculatestatus");
        }
        return status;
    }
}
