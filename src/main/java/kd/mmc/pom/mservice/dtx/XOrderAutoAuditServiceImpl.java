/*
 * Eventual-consistency step used when a production work-order change bill is audited. It first
 * submits and audits the component lists linked to one list of order entry ids. It then asks the
 * sfc app to audit the process plans for a second list. Both steps run outside the caller's
 * transaction, in that order. A component-list failure throws before the sfc call is made. Every
 * failure becomes a KDBizException carrying a localized message and the error detail.
 */
package kd.mmc.pom.mservice.dtx;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class XOrderAutoAuditServiceImpl extends EventualConsistencyService {
	private static final Log logger = LogFactory.getLog(XOrderAutoAuditServiceImpl.class);

	@Override
	public DtxResponse execute(final Object param, Object lastReturn) throws Exception {
		if (null != param) {
			final CommonParam commonParam = (CommonParam) param;
			final List<Long> autoAuditStock_OrderEntryId = (List<Long>) commonParam.get("autoAuditStock_OrderEntryId");
			final List<Long> autoAuditSfc_OrderEntryId = (List<Long>) commonParam.get("autoAuditSfc_OrderEntryId");

			try (TXHandle tx = TX.notSupported()) {
				autoAuditStock(autoAuditStock_OrderEntryId);
				autoAuditTechnis(autoAuditSfc_OrderEntryId);
				
			} 
		}

		return null;
	}

	/**
	 * 自动提交并审核组件清单
	 * 
	 * @param autoAuditStock_OrderEntryId
	 */
	private void autoAuditStock(final List<Long> autoAuditStock_OrderEntryId) {
		// Only lists in status A or B are loaded; lists in any other status are left untouched.
		final QFilter qFilter = new QFilter("orderentryid", "in", autoAuditStock_OrderEntryId);
		qFilter.and("billstatus", "in", new String[] { "A", "B" });
		final DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mftstock", "id,billstatus",
				new QFilter[] { qFilter });
		if (null !=stocks && stocks.length >0) {
			//1.提交
			List<DynamicObject> submitStocks = Arrays.stream(stocks)
					.filter((k) -> "A".equals(k.getString("billstatus")))
					.collect(Collectors.toList());
			if (submitStocks.size() > 0) {
				List<Long> submitIds = submitStocks.stream().map((k) -> k.getLong("id")).collect(Collectors.toList());
				final OperationResult submitResult = OperationServiceHelper
						.executeOperate("submit", "pom_mftstock", submitIds.toArray(), null);
				if (!submitResult.isSuccess()) {
					final String errDetail = OrderOpUtils.getErrDetail(submitResult);
					throw new KDBizException(new ErrorCode("submitXmftorder‘sStock", String.format(
							ResManager.loadKDString("生产工单变更单审核调用组件清单自动提交审核失败，失败原因：%1$s。",
									"XOrderAutoAuditServiceImpl_1", "mmc-pom-mservice",
									new Object[0]),
							errDetail)));
				}
			}
			//2.审核
			List<Long> auditIds = Arrays.stream(stocks).map((k) -> k.getLong("id")).collect(Collectors.toList());
			final OperationResult auditResult = OperationServiceHelper
					.executeOperate("audit", "pom_mftstock", auditIds.toArray(), null);
			if (!auditResult.isSuccess()) {
				final String errDetail = OrderOpUtils.getErrDetail(auditResult);
				// This reuses the same message resource as the submit failure; only the error
				// code, auditXmftorder‘sStock versus submitXmftorder‘sStock, tells the two apart.
				throw new KDBizException(new ErrorCode("auditXmftorder‘sStock", String.format(
						ResManager.loadKDString("生产工单变更单审核调用组件清单自动提交审核失败，失败原因：%1$s。", "XOrderAutoAuditServiceImpl_1",
								"mmc-pom-mservice", new Object[0]), errDetail)));
			}
		}

	}

	/**
	 * 调用sfc服务自动审核工序计划
	 * 
	 * @param autoAuditSfc_OrderEntryId
	 */
	private void autoAuditTechnis(final List<Long> autoAuditSfc_OrderEntryId) {
		// The entry ids are matched against mftentryseq, and the filter itself is the only
		// argument sent to the sfc service.
		final QFilter technisqfilter = new QFilter("mftentryseq", "in", autoAuditSfc_OrderEntryId);
		try {
			logger.info("开始调用sfc更新工序计划服务 ");
			DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService", "audittechnis",
					new Object[] { technisqfilter });
			logger.info("调用sfc更新工序计划结束 ");

		}catch(Exception ex) {
			logger.info("调用服务出现异常" + ex.getMessage(), ex);
			throw new KDBizException(new ErrorCode("auditXmftorder‘sSfc", String
					.format(ResManager.loadKDString("生产工单变更单审核调用工序计划自动提交审核失败，失败原因：%1$s。",
							"XOrderAutoAuditServiceImpl_2", "mmc-pom-mservice", new Object[0]),
					ex.getMessage())));
		}
	}
}
