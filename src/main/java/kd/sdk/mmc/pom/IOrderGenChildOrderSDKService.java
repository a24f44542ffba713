/*
 * SDK contract for generating, querying and deleting child orders of a manufacturing order.
 */
package kd.sdk.mmc.pom;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 子工单生成相关API
 */
public interface IOrderGenChildOrderSDKService {

    /** 创建页面显示参数 */
    FormShowParameter createShowParameter(String caption, IFormPlugin plugin, String action, String formId);

    /** 获取默认业务类型 */
    DynamicObject getDefalutBizType(String formId, Long billTypeId, String paramFormId);

    /** 获取单据类型参数值 */
    Object getBillTypeParameter(String formId, long billTypeId, String paramFormId, String propertyName);

    /** 获取默认事务类型 */
    DynamicObject getDefaultTranscationType(Object bizTypeid, String pomorom, Long orgid);

    /** 获取事务类型列表 */
    List<DynamicObject> getTranscationTypes(Object bizTypeid, String pomorom, Long orgid);

    /** 计算预计废品数量 */
    BigDecimal calEstscrapqty(DynamicObject mftOrderEntry, DynamicObject planinfo);

    /** 获取计划开工日期 */
    Date getPlanBeginDate(DynamicObject materialPlan, DynamicObject entry);

    /** 删除子工单 */
    void deleteChildOrder(String orderEntity, Object orderid, Object billno, Object orderEntryid, String orderEntryseq) throws KDBizException;

    /** 批量删除子工单 */
    void batchDeleteChildOrder(String orderEntity, Set<Object> orderids, Set<Object> orderEntryids) throws KDBizException;

    /** 查询已存在的子工单 */
    List<String> queryExistsChildOrder(String orderEntity, Object orderid, Object billno, List<Object> orderEntryids) throws KDBizException;

    /** 获取入库组织过滤范围 */
    List<Long> getInwareOrgFilter(Long mftOrg);

    /** 展开配置BOM（带缓存） */
    JSONObject getExpandConfigBom(DistributeSessionlessCache cache, Date searchTime,
                                  boolean isNeedProRoute, Long configCodeId, BigDecimal qty, Long routedId,
                                  Map<String, String> bomResultCacheMap, String modelStr, Long masterid, Long orgId);

    /** 展开配置BOM */
    JSONObject expandConfigBom(Date searchTime, boolean isNeedProRoute, Long configCodeId,
                               BigDecimal num, Long routId,
                               String modelStr, Long masterid,
                               Long orgId);
}
