/*
 * Eventual-consistency step that runs the "transmit" operation on production orders after audit.
 * It loads the orders named by ids and entityName and caches their transaction types in one batch.
 * It then keeps the orders whose type has audittransmit switched on and that have at least one
 * qualifying tree entry. All of this runs outside the caller's transaction. A failed transmit
 * becomes a KDBizException, which execute rethrows through KDTXUtils.throwExceptionWithFlag.
 * Nothing happens when param, ids or entityName is missing.
 */
package kd.mmc.pom.mservice.dtx;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.collections4.map.HashedMap;

public class AuditTransmitServiceImpl extends EventualConsistencyService {

	private static final Log logger = LogFactory.getLog(AuditTransmitServiceImpl.class);

	@Override
	public DtxResponse execute(Object param, Object lastReturn) throws Exception {
		if (null != param) {
			final CommonParam commonParam = (CommonParam) param;
			final List<Long> ids = (List<Long>) commonParam.get("ids");
			final String entityName = (String) commonParam.get("entityName");
			if (ids != null && StringUtils.isNotEmpty(entityName)) {
				// TX.notSupported suspends any surrounding transaction, so the load and the
				// transmit operation do not join it.
				try (TXHandle tx = TX.notSupported()) {
					final DynamicObject[] orders = BusinessDataServiceHelper.load(ids.toArray(),
							MetadataServiceHelper.getDataEntityType(entityName));
					// Keyed by primary key, so an id passed twice yields one order and is
					// transmitted at most once.
					Map<Object, DynamicObject> ordersMap = mapOrdersByPk(orders);
					Set<Object> transactionTypeIds = new HashSet<>(16);
					for (DynamicObject order : ordersMap.values()) {
						if (order.getDynamicObject("transactiontype") != null) {
							transactionTypeIds.add(order.getDynamicObject("transactiontype").getPkValue());
						}
					}
					// Transaction types are fetched once for all orders instead of once per order
					// inside the loop.
					Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper
							.getDataCacheBySet(transactionTypeIds );
					auditTransmit(ordersMap, transactionTypeMap, entityName);
				} catch (KDBizException ex) {
					KDTXUtils.throwExceptionWithFlag(ex);
				}
			}
		}
		return null;
	}

	/**
	 * Returns an empty map for null or empty input, so the caller's loops simply do nothing.
	 */
	private Map<Object, DynamicObject> mapOrdersByPk(final DynamicObject[] dataEntities) {
		if ((null == dataEntities) || (0 == dataEntities.length)) {
			return new HashedMap(0);
		}

		final Map<Object, DynamicObject> orders = new HashedMap(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			orders.put(dataEntity.getPkValue(), dataEntity);
		}

		return orders;
	}

	private void auditTransmit(Map<Object, DynamicObject> orders, Map<Object, DynamicObject> transactionTypeMap,
			String entityName) {
		Set<Object> manuBillid = new HashSet<>(16);

		for (DynamicObject order : orders.values()) {
			DynamicObject transactiontype = order.getDynamicObject("transactiontype");
			// A referenced type that lacks the audittransmit property is replaced by the full type
			// record from the cached map; one that holds it is read as loaded.
			if (null != transactiontype) {
				if (!transactiontype.getDataEntityType().getProperties().containsKey("audittransmit")) {
					transactiontype = transactionTypeMap.get(transactiontype.getPkValue());
				}
				boolean audittransmit = transactiontype.getBoolean("audittransmit");
				DynamicObjectCollection entryCol = order.getDynamicObjectCollection("treeentryentity");
				// An order qualifies when any entry has producttype "C", plan status PLANSURE or
				// PLAN, task status NOBEGINWORK and biz status NORMAL; findAny stops at the first
				// such entry.
				Optional<DynamicObject> needTransmit = entryCol.stream()
						.filter((k) -> "C".equals(k.getString("producttype")))
						.filter((k) -> {
							String planstatus = k.getString("planstatus");
							String taskstatus = k.getString("taskstatus");
							String bizstatus = k.getString("bizstatus");
							if ((ManuBillPlanStatusEnum.PLANSURE.getValue().equals(planstatus)
									|| ManuBillPlanStatusEnum.PLAN.getValue().equals(planstatus)
									) && ManuBillTaskStatusEnum.NOBEGINWORK.getValue().equals(taskstatus) &&
									ManuBillBizStatusEnum.NORMAL.getValue().equals(bizstatus)) {
								return true;
							}
							return false;
						}).findAny();
				if (audittransmit && needTransmit.isPresent()) {
					// The cast expects the order's primary key to be a Long.
					Long billPkId =(Long) order.getPkValue();
					manuBillid.add(billPkId);
				}
			}

		}

		if (!manuBillid.isEmpty()) {
			logger.info("audittransmit------transactiontype--row--billPkId--:" + manuBillid.toString());
			// These option variables go to the single transmit call, which carries every selected
			// order id in one batch.
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("ishasright", "true");
			operateOption.setVariableValue("ignorewarn", "true");
			operateOption.setVariableValue("ignoreinteraction", "true");
			operateOption.setVariableValue("strictvalidation", "false");
			OperationResult executeOperate = OperationServiceHelper.executeOperate("transmit",
					entityName, manuBillid.toArray(), operateOption);
			// The error detail from OrderOpUtils is wrapped as "transmit:<detail>"; execute then
			// rethrows it with the flag.
			if (!executeOperate.isSuccess()) {
				String errDetail = OrderOpUtils.getErrDetail(executeOperate);
				throw new KDBizException(String.format("transmit:%1$s", errDetail));
			}
		}
	}
}
