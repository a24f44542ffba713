/*
 * Exposes the SDK's child-order generation API by forwarding every call to the static helpers in
 * OrderGenChildOrderUtils. Each call passes its arguments in the same order and returns the
 * helper's result unchanged. The class keeps no fields, so calls share no state here and may be
 * made in any order. All validation, caching and database work happens inside the helpers.
 */
package kd.mmc.pom.mservice.sdk.impl;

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
import kd.mmc.pom.common.mftorder.utils.OrderGenChildOrderUtils;
import kd.sdk.mmc.pom.IOrderGenChildOrderSDKService;

/**
 * 子工单生成相关API
 */
public class OrderGenChildOrderSDKServiceImpl implements IOrderGenChildOrderSDKService {

	/**
	 * The caption, plugin, action and form id reach the helper as given; nothing is defaulted or
	 * checked here.
	 */
	@Override
	public FormShowParameter createShowParameter(String caption, IFormPlugin plugin, String action, String formId) {
		return OrderGenChildOrderUtils.createShowParameter(caption,plugin,action,formId);
	}

	@Override
	public DynamicObject getDefalutBizType(String formId, Long billTypeId, String paramFormId) {
		return OrderGenChildOrderUtils.getDefalutBizType(formId,billTypeId,paramFormId);
	}

	/**
	 * billTypeId is a primitive long here, unlike the boxed Long in getDefalutBizType, so passing
	 * a null Long fails with a NullPointerException during unboxing at the call site, before this
	 * method runs.
	 */
	@Override
	public Object getBillTypeParameter(String formId, long billTypeId, String paramFormId, String propertyName) {
		return OrderGenChildOrderUtils.getBillTypeParameter(formId,billTypeId,paramFormId,propertyName);
	}

	@Override
	public DynamicObject getDefaultTranscationType(Object bizTypeid, String pomorom, Long orgid) {
		return OrderGenChildOrderUtils.getDefaultTranscationType(bizTypeid,pomorom,orgid);
	}

	@Override
	public List<DynamicObject> getTranscationTypes(Object bizTypeid, String pomorom, Long orgid) {
		return OrderGenChildOrderUtils.getTranscationTypes(bizTypeid,pomorom,orgid);
	}

	@Override
	public BigDecimal calEstscrapqty(DynamicObject mftOrderEntry, DynamicObject planinfo) {
		return OrderGenChildOrderUtils.calEstscrapqty(mftOrderEntry,planinfo);
	}

	@Override
	public Date getPlanBeginDate(DynamicObject materialPlan, DynamicObject entry) {
		return OrderGenChildOrderUtils.getPlanBeginDate(materialPlan,entry);
	}

	/**
	 * Any KDBizException raised by the helper propagates unchanged to the caller; no cleanup or
	 * retry is done in this layer.
	 */
	@Override
	public void deleteChildOrder(String orderEntity, Object orderid, Object billno, Object orderEntryid, String orderEntryseq) throws KDBizException {
		OrderGenChildOrderUtils.deleteChildOrder(orderEntity,orderid,billno,orderEntryid,orderEntryseq);
	}

	/**
	 * The ids arrive as sets, so duplicate order or entry ids are already collapsed before they
	 * reach the helper.
	 */
	@Override
	public void batchDeleteChildOrder(String orderEntity, Set<Object> orderids, Set<Object> orderEntryids) throws KDBizException {
		OrderGenChildOrderUtils.batchDeleteChildOrder(orderEntity,orderids,orderEntryids);
	}

	@Override
	public List<String> queryExistsChildOrder(String orderEntity, Object orderid, Object billno, List<Object> orderEntryids) throws KDBizException {
		return OrderGenChildOrderUtils.queryExistsChildOrder(orderEntity,orderid,billno,orderEntryids);
	}

	@Override
	public List<Long> getInwareOrgFilter(Long mftOrg) {
		return OrderGenChildOrderUtils.getInwareOrgFilter(mftOrg);
	}

	/**
	 * Unlike expandConfigBom, this variant also takes a distributed cache and a map of BOM results
	 * owned by the caller. Both are handed to the helper by reference, so the caller sees any
	 * entries the helper adds.
	 */
	@Override
	public JSONObject getExpandConfigBom(DistributeSessionlessCache cache, Date searchTime,
										 boolean isNeedProRoute, Long configCodeId, BigDecimal qty, Long routedId,
										 Map<String, String> bomResultCacheMap, String modelStr, Long masterid, Long orgId) {
		return OrderGenChildOrderUtils.getExpandConfigBom(cache,searchTime,isNeedProRoute,configCodeId,qty,
				routedId,bomResultCacheMap,modelStr,masterid,orgId);

	}

	/**
	 * num and routId fill the same positions that qty and routedId fill in getExpandConfigBom; no
	 * cache or result map is supplied on this path.
	 */
	@Override
	public JSONObject expandConfigBom(Date searchTime, boolean isNeedProRoute, Long configCodeId,
									  BigDecimal num, Long routId,
									  String modelStr, Long masterid,
									  Long orgId) {
		return OrderGenChildOrderUtils.expandConfigBom(searchTime,isNeedProRoute,configCodeId, num,routId,modelStr,masterid,orgId);
	}

}
