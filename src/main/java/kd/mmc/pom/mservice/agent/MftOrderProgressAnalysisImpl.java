/*
 * Computes production-progress indicators (planned, completed and in-process quantity, delivery
 * rate, on-time start and finish rates, rework quantity and rate, picking quantity and
 * input-output rate) for work orders whose entries are planned to finish inside a date window.
 * analyze turns the raw parameter map into typed filters. It may narrow the order set to order IDs
 * found through operation entries, then calls one calc method per indicator and packs the results
 * into a map. Every calc method picks between an order-entry path (pom_mftorder) and an
 * operation-entry path (sfc_manftech), keyed on intentReworkRate. Apart from the logger and the
 * data set prefix, no state is shared, so filters are built once in analyze and passed down before
 * any metric runs.
 */
package kd.mmc.pom.mservice.agent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pom.mservice.api.agent.IMftOrderProgressAnalysisService;

/**
 * <h1>生产进度分析统计-读侧服务</h1>
 *
 * @see IMftOrderProgressAnalysisService
 */
public class MftOrderProgressAnalysisImpl implements IMftOrderProgressAnalysisService {

    /**
     * Records date parse failures, unexpected query exceptions and IDs that cannot be read as
     * Long; nothing here changes results.
     */
    private static final Log logger = LogFactory.getLog(MftOrderProgressAnalysisImpl.class);

    /** 数据集 ID 前缀 */
    private static final String DS_PREFIX = "MftOrderProgressAnalysisImpl";

    /**
     * Returns either the full indicator map, the all-zero map when a workshop or process
     * work-center lookup leaves no orders, or a map holding only an "error" message; it never
     * throws to the caller.
     */
    @Override
    public Map<String, Object> analyze(Map<String, Object> params) {
        // 1. 从 params 中提取参数
        Set<Long> orgIds = getLongSetParam(params, "orgId");
        // Both date strings must be yyyy-MM-dd; they are only parsed inside the try block, so a
        // malformed value ends in the error map rather than an exception.
        String dateFrom = getStringParam(params, "dateFrom");
        String dateTo = getStringParam(params, "dateTo");
        // The same work-center IDs are applied either to order entries or, in byProcess mode, to
        // operation entries; never to both.
        Set<Long> workCenterIds = getLongSetParam(params, "workCenterId");
        Set<Long> departmentIds = getLongSetParam(params, "deptId");
        Set<Long> workshopIds = getLongSetParam(params, "workshopId");
        // Only the exact value "byQuantity" changes the on-time finish calculation; every other
        // value, including the default, takes the per-entry path.
        String intentOnTimeFinish = getStringParam(params, "intentOnTimeFinish");
        // Despite its name, "byProcess" here switches every indicator, not only rework rate, to
        // operation entries of sfc_manftech.
        String intentReworkRate = getStringParam(params, "intentReworkRate");

        try {
            // 2. 参数默认值
            if (StringUtils.isEmpty(intentOnTimeFinish)) {
                intentOnTimeFinish = "byOrder"; // 默认按工单
            }
            if (StringUtils.isEmpty(intentReworkRate)) {
                intentReworkRate = "byOrder"; // 默认按工单维度
            }

            // 3. 解析日期范围（dateTo包含当日全天）
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // parse yields midnight at the start of each day; a text that does not match the
            // pattern throws ParseException, handled by the first catch.
            Date startDate = sdf.parse(dateFrom);
            Date endDate = sdf.parse(dateTo);
            Calendar cal = Calendar.getInstance();
            // Moving the end to the last millisecond of dateTo keeps entries planned for any time
            // on that day; with plain midnight they would drop out.
            cal.setTime(endDate);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            Date endDateInclusive = cal.getTime(); // dateTo当日23:59:59.999
            // Computed once because it decides both which filters are built here and which path
            // each calc method takes.
            boolean isByProcess = "byProcess".equals(intentReworkRate);

            // 4. 构建基础过滤条件（适用于 pom_mftorder）
            List<QFilter> orderFilters = new ArrayList<QFilter>();
            // 只取单据状态为 C 的工单
            orderFilters.add(new QFilter("billstatus", "=", "C"));
            // 按分录计划完工时间筛选
            orderFilters.add(new QFilter("treeentryentity.planendtime", ">=", startDate));
            // Both bounds are inclusive, so an entry planned exactly at the start of dateFrom or
            // at the end of dateTo counts.
            orderFilters.add(new QFilter("treeentryentity.planendtime", "<=", endDateInclusive));
            // 组织/工作中心/部门筛选
            if (orgIds != null && !orgIds.isEmpty()) {
                orderFilters.add(new QFilter("org", "in", orgIds));
            }
            // In byProcess mode the work center is left off order entries; it is applied to
            // operation work centers through queryOrderIdsByProcessWorkCenter and
            // buildSfcManftechFilters instead.
            if (workCenterIds != null && !workCenterIds.isEmpty() && !isByProcess) {
                orderFilters.add(new QFilter("treeentryentity.workcenter", "in", workCenterIds));
            }
            if (departmentIds != null && !departmentIds.isEmpty()) {
                orderFilters.add(new QFilter("treeentryentity.producedept", "in", departmentIds));
            }

            // 处理车间筛选：oprworkshop在sfc_manftech.oprentryentity分录中
            Set<Long> filteredOrderIdsByWorkshop = null;
            // Workshops live only on operation entries, so they are turned into a set of order IDs
            // first; an empty set means no order can match, and the zero map is returned without
            // running any indicator query.
            if (workshopIds != null && !workshopIds.isEmpty()) {
                filteredOrderIdsByWorkshop = queryOrderIdsByWorkshop(workshopIds);
                if (filteredOrderIdsByWorkshop.isEmpty()) {
                    return buildZeroResult();
                }
            }

            // 处理工序工作中心（仅 byProcess 模式）
            Set<Long> filteredOrderIdsByProcessWc = null;
            // Same early exit as the workshop lookup, but only in byProcess mode, where the work
            // center must match an operation rather than an order entry.
            if (isByProcess && workCenterIds != null && !workCenterIds.isEmpty()) {
                // byProcess 模式下工作中心查询 sfc_manftech.oprworkcenter
                filteredOrderIdsByProcessWc = queryOrderIdsByProcessWorkCenter(workCenterIds);
                if (filteredOrderIdsByProcessWc.isEmpty()) {
                    return buildZeroResult();
                }
            }

            // 合并两个过滤集合（取交集，如果两个都存在）
            Set<Long> mergedFilteredOrderIds = null;
            // When both lookups ran, an order must satisfy both; e.g. workshop IDs {1,2,3} and
            // process work-center IDs {2,4} leave {2}, and an empty intersection again returns the
            // zero map.
            if (filteredOrderIdsByWorkshop != null && filteredOrderIdsByProcessWc != null) {
                // 取交集
                mergedFilteredOrderIds = new HashSet<Long>(filteredOrderIdsByWorkshop);
                mergedFilteredOrderIds.retainAll(filteredOrderIdsByProcessWc);
                if (mergedFilteredOrderIds.isEmpty()) {
                    return buildZeroResult();
                }
            } else if (filteredOrderIdsByWorkshop != null) {
                // With a single lookup its set is used as is; null means no ID restriction at all,
                // which buildOrderFilters treats as "append nothing".
                mergedFilteredOrderIds = filteredOrderIdsByWorkshop;
            } else if (filteredOrderIdsByProcessWc != null) {
                mergedFilteredOrderIds = filteredOrderIdsByProcessWc;
            }

            // Every order-entry metric starts from this same array; buildOrderFilters copies it
            // before adding the order-ID filter, so the array is never changed.
            QFilter[] orderQfArray = orderFilters.toArray(new QFilter[0]);

            // byProcess 模式下 sfcProcessFilters 在入口处构建一次，供各指标共用
            List<QFilter> sfcProcessFilters = null;
            if (isByProcess) {
                // Built once in byProcess mode and reused by every operation-entry metric; it
                // stays null otherwise, and the byProcess branches are the only ones that read it.
                sfcProcessFilters = buildSfcManftechFilters(orgIds, workCenterIds, departmentIds, workshopIds, startDate, endDateInclusive);
            }

            // 5. 调用对应的聚合函数
            // ===== 计划完成数量、完成数量和在制量（一次查询）=====
            BigDecimal[] planCompWip = calcPlanCompletedAndWip(orderQfArray, mergedFilteredOrderIds, intentReworkRate, sfcProcessFilters);
            // Indices follow calcPlanCompletedAndWip's return order: 0 planned, 1 completed, 2
            // work in process.
            BigDecimal plannedQty = planCompWip[0];
            BigDecimal completedQty = planCompWip[1];
            BigDecimal wipQty = planCompWip[2];

            // 指标1：交付进度 = 完成数量 / 计划完成数量
            BigDecimal deliveryRate = calcRate(completedQty, plannedQty);
            // 指标2：按时开工率
            BigDecimal onTimeStartRate = calcOnTimeStartRate(orderQfArray, mergedFilteredOrderIds, intentReworkRate, sfcProcessFilters);
            // 指标3：按时完工率
            BigDecimal onTimeFinishRate = calcOnTimeFinishRate(orderQfArray, mergedFilteredOrderIds, intentOnTimeFinish, intentReworkRate, startDate, endDateInclusive, sfcProcessFilters);
            // 指标4：返修量
            BigDecimal reworkQty = calcReworkQty(orderQfArray, mergedFilteredOrderIds, intentReworkRate, sfcProcessFilters);
            // 指标5：返修率 = 返修量 / 计划完成数量
            BigDecimal reworkRate = calcRate(reworkQty, plannedQty);
            // 指标6：配盘数量
            BigDecimal pickingQty = calcPickingQty(orderQfArray, mergedFilteredOrderIds, intentReworkRate, sfcProcessFilters);
            // 指标7：投产率 = 领料入库数量 / 配盘数量
            BigDecimal inputOutputQty = calcInputOutputQty(orderQfArray, mergedFilteredOrderIds, intentReworkRate, sfcProcessFilters);
            // Inbound quantity over picking quantity as a percentage; null when picking quantity
            // is zero.
            BigDecimal inputOutputRate = calcRate(inputOutputQty, pickingQty);

            // 6. 封装返回Map
            Map<String, Object> result = new HashMap<String, Object>(16);
            // Quantities are never null in this map, while any rate may be null, meaning "no base
            // to divide by".
            result.put("plannedQty", plannedQty);
            result.put("completedQty", completedQty);
            result.put("wipQty", wipQty);
            result.put("deliveryRate", deliveryRate);
            result.put("onTimeStartRate", onTimeStartRate);
            result.put("onTimeFinishRate", onTimeFinishRate);
            result.put("reworkQty", reworkQty);
            result.put("reworkRate", reworkRate);
            result.put("pickingQty", pickingQty);
            result.put("inputOutputRate", inputOutputRate);

            return result;

        } catch (ParseException e) {
            // Message text is localised through ResManager under its resource key; the map holds
            // only "error", with no indicator keys.
            logger.error("日期解析失败: dateFrom=%s, dateTo=%s", dateFrom, dateTo, e);
            Map<String, Object> errResult = new HashMap<String, Object>(2);
            errResult.put("error", ResManager.loadKDString("日期格式错误，请使用yyyy-MM-dd格式", "MftOrderProgressAnalysisImpl_1", "mmc-pom-mservice"));
            return errResult;
        } catch (Exception e) {
            // Catches any other failure, such as a query error, and returns its message inside the
            // localised error text instead of propagating it.
            logger.error("生产进度分析统计查询异常", e);
            Map<String, Object> errResult = new HashMap<String, Object>(2);
            errResult.put("error", String.format(ResManager.loadKDString("查询异常：%1$s", "MftOrderProgressAnalysisImpl_2", "mmc-pom-mservice"), e.getMessage()));
            return errResult;
        }
    }

    // ==================== 计划完成数量、完成数量和在制量 ====================

    /**
     * 计划完成数量、完成数量和在制量在同一次查询中计算
     *
     * @param baseFilters       基础过滤条件
     * @param filteredOrderIds  车间/工作中心过滤后的工单ID集合
     * @param intentReworkRate  口径
     * @param sfcProcessFilters 工序口径的预构建过滤条件（仅 byProcess 模式使用）
     * @return 返回长度为3的数组：[plannedQty, completedQty, wipQty]
     */
    private BigDecimal[] calcPlanCompletedAndWip(QFilter[] baseFilters, Set<Long> filteredOrderIds,
                                                  String intentReworkRate, List<QFilter> sfcProcessFilters) {
        // The order-entry path also needs filteredOrderIds, while the operation-entry path relies
        // only on the prebuilt sfc_manftech filters.
        if ("byProcess".equals(intentReworkRate)) {
            return calcPlanCompletedAndWipByProcess(sfcProcessFilters);
        }
        return calcPlanCompletedAndWipByOrder(baseFilters, filteredOrderIds);
    }

    /**
     * 工单口径合并查询：从 pom_mftorder 分录中同时取 baseqty 和 quainwaqty
     */
    private BigDecimal[] calcPlanCompletedAndWipByOrder(QFilter[] baseFilters, Set<Long> filteredOrderIds) {
        // One row per order entry, so planned, completed and work in process come from a single
        // pass instead of three queries.
        String selectFields = "treeentryentity.baseqty AS baseqty, treeentryentity.quainwaqty AS quainwaqty";
        QFilter[] qf = buildOrderFilters(baseFilters, filteredOrderIds);
        BigDecimal planned = BigDecimal.ZERO;
        BigDecimal completed = BigDecimal.ZERO;
        BigDecimal wip = BigDecimal.ZERO;
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-planCompWip", "pom_mftorder",
                selectFields, qf, null)) {
            for (Row row : ds) {
                BigDecimal bq = row.getBigDecimal("baseqty");
                BigDecimal cq = row.getBigDecimal("quainwaqty");
                // Null quantities add nothing to the totals but are read as zero when work in
                // process is derived.
                if (bq != null) planned = planned.add(bq);
                if (cq != null) completed = completed.add(cq);
                // Work in process is summed per entry and only when positive; e.g. entries 50/30
                // and 100/120 give 20 + 0 = 20, not 50 + 100 − 30 − 120 = 0.
                BigDecimal entryWip = (bq != null ? bq : BigDecimal.ZERO).subtract(cq != null ? cq : BigDecimal.ZERO);
                if (entryWip.compareTo(BigDecimal.ZERO) > 0) {
                    wip = wip.add(entryWip);
                }
            }
        }
        return new BigDecimal[]{planned, completed, wip};
    }

    /**
     * 工序口径合并查询：从 sfc_manftech 分录中同时取 oprqty 和 oprtotalqualifiedbaseqty
     */
    private BigDecimal[] calcPlanCompletedAndWipByProcess(List<QFilter> sfcProcessFilters) {
        // Same accumulation as the order path, but over operation entries: planned comes from
        // oprqty, completed from the accumulated qualified base quantity.
        String selectFields = "oprentryentity.oprqty AS oprqty, oprentryentity.oprtotalqualifiedbaseqty AS qualifiedbaseqty";
        BigDecimal planned = BigDecimal.ZERO;
        BigDecimal completed = BigDecimal.ZERO;
        BigDecimal wip = BigDecimal.ZERO;
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-planCompWipByProc", "sfc_manftech",
                selectFields, sfcProcessFilters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                BigDecimal pq = row.getBigDecimal("oprqty");
                BigDecimal cq = row.getBigDecimal("qualifiedbaseqty");
                if (pq != null) planned = planned.add(pq);
                if (cq != null) completed = completed.add(cq);
                BigDecimal entryWip = (pq != null ? pq : BigDecimal.ZERO).subtract(cq != null ? cq : BigDecimal.ZERO);
                if (entryWip.compareTo(BigDecimal.ZERO) > 0) {
                    wip = wip.add(entryWip);
                }
            }
        }
        return new BigDecimal[]{planned, completed, wip};
    }

    // ==================== 指标2: 按时开工率 ====================

    /**
     * 计算按时开工率
     * 工单口径：实际开工时间不晚于计划开工时间的分录占比
     */
    private BigDecimal calcOnTimeStartRate(QFilter[] baseFilters, Set<Long> filteredOrderIds,
                                            String intentReworkRate, List<QFilter> sfcProcessFilters) {
        if ("byProcess".equals(intentReworkRate)) {
            return calcOnTimeStartRateByProcess(sfcProcessFilters);
        }

        String selectFields = "treeentryentity.id AS entryid, treeentryentity.planbegintime AS planbegintime, treeentryentity.startworktime AS startworktime";
        QFilter[] qf = buildOrderFilters(baseFilters, filteredOrderIds);
        int totalCount = 0;
        int onTimeCount = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-onTimeStart", "pom_mftorder",
                selectFields, qf, null)) {
            for (Row row : ds) {
                totalCount++;
                Date planBegin = row.getDate("planbegintime");
                Date startWork = row.getDate("startworktime");
                // Every row counts toward the total, but only rows holding both times with the
                // start not after the plan count as on time; a missing actual start therefore
                // lowers the rate.
                if (startWork != null && planBegin != null && !startWork.after(planBegin)) {
                    onTimeCount++;
                }
            }
        }

        // Null rather than zero, so "no entries" is distinguishable from "none on time".
        if (totalCount == 0) {
            return null;
        }
        // Multiplying before dividing keeps precision; e.g. 3 of 7 on time gives 300 / 7 = 42.857…
        // → 42.86 with HALF_UP.
        return BigDecimal.valueOf(onTimeCount).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(totalCount), 2, RoundingMode.HALF_UP);
    }

    /**
     * 工序口径：从 sfc_manftech 分录取 actualstarttime 与 oprplanbegintime 比较（已在主方法层构建 QFilter）
     */
    private BigDecimal calcOnTimeStartRateByProcess(List<QFilter> sfcProcessFilters) {
        String selectFields = "oprentryentity.actualstarttime AS actualstarttime, oprentryentity.oprplanbegintime AS planbegintime";
        int totalCount = 0;
        int onTimeCount = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-onTimeStartByProc", "sfc_manftech",
                selectFields, sfcProcessFilters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                totalCount++;
                Date actualStart = row.getDate("actualstarttime");
                Date planBegin = row.getDate("planbegintime");
                // Equal times count as on time because only a strictly later start fails the
                // after() test.
                if (actualStart != null && planBegin != null && !actualStart.after(planBegin)) {
                    onTimeCount++;
                }
            }
        }

        if (totalCount == 0) {
            return null;
        }
        return BigDecimal.valueOf(onTimeCount).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(totalCount), 2, RoundingMode.HALF_UP);
    }

    // ==================== 指标3: 按时完工率 ====================

    /**
     * 计算按时完工率
     * 实际完工时间 <= 计划完工时间视为按时
     */
    private BigDecimal calcOnTimeFinishRate(QFilter[] baseFilters, Set<Long> filteredOrderIds,
                                             String intentOnTimeFinish, String intentReworkRate,
                                             Date startDate, Date endDateInclusive,
                                             List<QFilter> sfcProcessFilters) {
        if ("byProcess".equals(intentReworkRate)) {
            return calcOnTimeFinishRateByProcess(sfcProcessFilters);
        }

        // The finish-rate choice is ignored in byProcess mode, where the branch above has already
        // returned.
        if ("byQuantity".equals(intentOnTimeFinish)) {
            return calcOnTimeFinishRateByQty(baseFilters, filteredOrderIds);
        } else {
            return calcOnTimeFinishRateByOrder(baseFilters, filteredOrderIds);
        }
    }

    /** 按工单维度计算按时完工率 */
    private BigDecimal calcOnTimeFinishRateByOrder(QFilter[] baseFilters, Set<Long> filteredOrderIds) {
        String selectFields = "treeentryentity.baseqty AS baseqty, treeentryentity.planendtime AS planendtime, "
                + "treeentryentity.endworktime AS endworktime, treeentryentity.quainwaqty AS quainwaqty, "
                + "treeentryentity.unquainwaqty AS unquainwaqty, treeentryentity.scrinwaqty AS scrinwaqty";
        QFilter[] qf = buildOrderFilters(baseFilters, filteredOrderIds);
        int totalCount = 0;
        int onTimeCount = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-onTimeFinishByOrder", "pom_mftorder",
                selectFields, qf, null)) {
            for (Row row : ds) {
                totalCount++;
                Date planEnd = row.getDate("planendtime");
                Date endWork = row.getDate("endworktime");
                BigDecimal basicQty = row.getBigDecimal("baseqty");
                BigDecimal qualifiedQty = row.getBigDecimal("quainwaqty");

                // 按时完工且合格入库数量等于基本数量的分录才计入按时完工
                if (endWork != null && planEnd != null && !endWork.after(planEnd)) {
                    // compareTo rather than equals, so quantities with different scales such as
                    // 100 and 100.00 still match.
                    if (basicQty != null && qualifiedQty != null && basicQty.compareTo(qualifiedQty) == 0) {
                        onTimeCount++;
                    }
                }
            }
        }

        if (totalCount == 0) {
            return null;
        }
        return BigDecimal.valueOf(onTimeCount).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(totalCount), 2, RoundingMode.HALF_UP);
    }

    /** 按数量维度计算按时完工率（需关联 im_mdc_mftmanuinbill）*/
    private BigDecimal calcOnTimeFinishRateByQty(QFilter[] baseFilters, Set<Long> filteredOrderIds) {
        String selectFields = "treeentryentity.id AS entryid, treeentryentity.baseqty AS baseqty, "
                + "treeentryentity.planendtime AS planendtime";
        QFilter[] qf = buildOrderFilters(baseFilters, filteredOrderIds);

        // The planned finish belongs to the order entry, so it is kept per entry ID to judge each
        // inbound row later.
        Map<Long, Date> entryPlanEndMap = new HashMap<Long, Date>();
        BigDecimal totalBasicQty = BigDecimal.ZERO;
        Set<Long> entryIds = new HashSet<Long>();

        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-onTimeFinishQty", "pom_mftorder",
                selectFields, qf, null)) {
            for (Row row : ds) {
                Long entryId = row.getLong("entryid");
                if (entryId != null) {
                    // The denominator is the base quantity of every matched entry, whatever its
                    // inbound status; a missing one adds nothing.
                    BigDecimal baseQty = row.getBigDecimal("baseqty");
                    if (baseQty != null) totalBasicQty = totalBasicQty.add(baseQty);
                    entryPlanEndMap.put(entryId, row.getDate("planendtime"));
                    entryIds.add(entryId);
                }
            }
        }

        // Either check ends the calculation with null before the inbound-bill query runs, so no
        // division by zero can occur.
        if (totalBasicQty.compareTo(BigDecimal.ZERO) == 0 || entryIds.isEmpty()) {
            return null;
        }

        BigDecimal onTimeCompletedQty = BigDecimal.ZERO;
        List<QFilter> manuFilters = new ArrayList<QFilter>();
        manuFilters.add(new QFilter("billstatus", "=", "C"));
        // 使用 billentry.manuentryid IN (...) 精准匹配到工单分录
        manuFilters.add(new QFilter("billentry.manuentryid", "in", entryIds));
        manuFilters.add(new QFilter("billentry.qualitystatus", "=", "A"));

        // 业务时间不晚于分录计划完工时间的入库基本数量计入按时完工数量
        String manuSelect = "billentry.manuentryid AS entryid, billentry.baseqty AS baseqty, biztime";
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-manuForOnTimeQty",
                "im_mdc_mftmanuinbill", manuSelect, manuFilters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                Long entryId = row.getLong("entryid");
                // A line whose entry has no recorded planned finish yields null here and is
                // skipped.
                Date planEnd = entryPlanEndMap.get(entryId);
                Date bizTime = row.getDate("biztime");
                // An inbound line counts as on time when its bill business time is not after the
                // entry's planned finish.
                if (planEnd != null && bizTime != null && !bizTime.after(planEnd)) {
                    onTimeCompletedQty = onTimeCompletedQty.add(row.getBigDecimal("baseqty"));
                }
            }
        }

        // Example: 80 received on time against total base 100 gives 80.00; because inbound lines
        // are not capped per entry, the result can exceed 100.
        return onTimeCompletedQty.multiply(BigDecimal.valueOf(100))
                .divide(totalBasicQty, 2, RoundingMode.HALF_UP);
    }

    /**
     * 工序口径按时完工率：从 sfc_manftech 分录取 actualcompletiontime 与 oprplanfinishtime 比较
     * 实际完工时间 <= 计划完工时间视为按时
     */
    private BigDecimal calcOnTimeFinishRateByProcess(List<QFilter> sfcProcessFilters) {
        String selectFields = "oprentryentity.actualcompletiontime AS actualendtime, oprentryentity.oprplanfinishtime AS planendtime";
        int totalCount = 0;
        int onTimeCount = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-onTimeFinishByProc", "sfc_manftech",
                selectFields, sfcProcessFilters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                totalCount++;
                Date actualEnd = row.getDate("actualendtime");
                Date planEnd = row.getDate("planendtime");
                // Same rule as the on-time start check: a missing actual completion counts toward
                // the total but never as on time.
                if (actualEnd != null && planEnd != null && !actualEnd.after(planEnd)) {
                    onTimeCount++;
                }
            }
        }

        if (totalCount == 0) {
            return null;
        }
        return BigDecimal.valueOf(onTimeCount).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(totalCount), 2, RoundingMode.HALF_UP);
    }

    // ==================== 指标4: 返修量 ====================

    /**
     * 计算返修量
     * byWorkOrder: 从 pom_mftorderreport.sumentry.reworkbsqty 取值
     * byProcess: 从 sfc_manftech.oprentryentity.oprtotalreworkbaseqty 取值
     */
    private BigDecimal calcReworkQty(QFilter[] baseFilters, Set<Long> filteredOrderIds,
                                      String intentReworkRate, List<QFilter> sfcProcessFilters) {
        if ("byProcess".equals(intentReworkRate)) {
            return calcReworkQtyByProcess(sfcProcessFilters);
        }

        return calcReworkQtyByWorkOrder(baseFilters, filteredOrderIds);
    }

    /**
     * 工单口径：按工单分录ID匹配 pom_mftorderreport 汇总分录，汇总返修基本量
     */
    private BigDecimal calcReworkQtyByWorkOrder(QFilter[] baseFilters, Set<Long> filteredOrderIds) {
        // 先查出 pom_mftorder 的分录id集合
        Set<Long> entryIdsLong = queryOrderEntryIds(baseFilters, filteredOrderIds);
        // Returns zero, not null, when nothing matches, and skips the report query because an
        // empty IN list has nothing to match.
        if (entryIdsLong.isEmpty()) {
            return BigDecimal.ZERO;
        }

        List<QFilter> reportFilters = new ArrayList<QFilter>();
        reportFilters.add(new QFilter("billstatus", "=", "C"));
        // sumentry.mftentryid 按字符串形式匹配分录ID
        reportFilters.add(new QFilter("sumentry.mftentryid", "in", toStringSet(entryIdsLong)));

        // 从汇总信息分录取返修基本量
        String selectFields = "sumentry.reworkbsqty AS reworkbsqty";
        // Sums the rework base quantity from every completed report's summary line that points at
        // one of the selected entries.
        return sumField("pom_mftorderreport", selectFields, reportFilters.toArray(new QFilter[0]), "reworkbsqty");
    }

    /**
     * 工序口径：从 sfc_manftech 分录取 oprtotalreworkbaseqty（已在主方法层构建 QFilter）
     * 返修基本量在工单工序中的体现
     */
    private BigDecimal calcReworkQtyByProcess(List<QFilter> sfcProcessFilters) {
        String selectFields = "oprentryentity.oprtotalreworkbaseqty AS oprtotalreworkbaseqty";
        // Sums the operation-level accumulated rework base quantity directly, with no join back to
        // order entries.
        return sumField("sfc_manftech", selectFields, sfcProcessFilters.toArray(new QFilter[0]), "oprtotalreworkbaseqty");
    }

    // ==================== 指标6: 配盘数量 ====================

    /**
     * 计算配盘数量
     * byWorkOrder: 汇总 pom_mftorder 的 treeentryentity.pickingpairs
     * byProcess: 经 sfc_manftech 得到工单分录ID，再汇总 pom_mftorder 的 treeentryentity.pickingpairs
     */
    private BigDecimal calcPickingQty(QFilter[] baseFilters, Set<Long> filteredOrderIds,
                                       String intentReworkRate, List<QFilter> sfcProcessFilters) {
        if ("byProcess".equals(intentReworkRate)) {
            return calcPickingQtyByProcess(sfcProcessFilters);
        }

        String selectFields = "treeentryentity.pickingpairs AS pickingpairs";
        QFilter[] qf = buildOrderFilters(baseFilters, filteredOrderIds);
        // Each matched order entry contributes its picking pairs; null values add nothing, and the
        // sum is zero, never null, when no row matches.
        return sumField("pom_mftorder", selectFields, qf, "pickingpairs");
    }

    /**
     * 工序口径：先从 sfc_manftech 取 mftentryseq 作为工单分录ID，再汇总 pom_mftorder 分录的配盘数量
     */
    private BigDecimal calcPickingQtyByProcess(List<QFilter> sfcProcessFilters) {
        // 先从 sfc_manftech 取出分录id集合，再按 treeentryentity.id 汇总 pom_mftorder
        Set<Long> entryIds = queryEntryIdsFromSfcManftech(sfcProcessFilters);
        if (entryIds.isEmpty()) {
            return BigDecimal.ZERO;
        }
        String selectFields = "treeentryentity.pickingpairs AS pickingpairs";
        QFilter entryFilter = new QFilter("treeentryentity.id", "in", entryIds);
        return sumField("pom_mftorder", selectFields, new QFilter[]{entryFilter}, "pickingpairs");
    }

    // ==================== 指标7: 投产率 ====================

    /**
     * 计算领料入库数量 - 从 im_mdc_mftmanuinbill.billentry（入库明细）取值
     * 入库单状态=C，质量状态=A，按工单分录精准匹配，汇总 billentry.qty
     *
     * byWorkOrder: entryIds 从 pom_mftorder.treeentryentity.id 查询
     * byProcess:   entryIds 从 sfc_manftech.mftentryseq 查询
     */
    private BigDecimal calcInputOutputQty(QFilter[] baseFilters, Set<Long> filteredOrderIds,
                                           String intentReworkRate, List<QFilter> sfcProcessFilters) {
        Set<Long> entryIdsLong;
        if ("byProcess".equals(intentReworkRate)) {
            // 工序口径通过 sfc_manftech 的 mftentryseq 得到工单分录ID
            entryIdsLong = queryEntryIdsFromSfcManftech(sfcProcessFilters);
        } else {
            // 工单口径直接取 treeentryentity.id
            entryIdsLong = queryOrderEntryIds(baseFilters, filteredOrderIds);
        }
        // An empty ID set means zero inbound quantity, which makes the later calcRate call return
        // zero or null depending on picking quantity.
        if (entryIdsLong.isEmpty()) {
            return BigDecimal.ZERO;
        }

        List<QFilter> manuFilters = new ArrayList<QFilter>();
        manuFilters.add(new QFilter("billstatus", "=", "C"));
        // 使用 billentry.manuentryid IN (...) 精准匹配到工单分录
        manuFilters.add(new QFilter("billentry.manuentryid", "in", entryIdsLong));
        manuFilters.add(new QFilter("billentry.qualitystatus", "=", "A"));

        // 汇总入库数量 billentry.qty
        String selectFields = "billentry.qty AS qty";
        return sumField("im_mdc_mftmanuinbill", selectFields, manuFilters.toArray(new QFilter[0]), "qty");
    }

    // ==================== 通用工具方法 ====================

    /**
     * 通用单字段求和查询
     * <p>
     * 本方法只取一个字段做 SUM；合并查询方法（如 calcPlanCompletedAndWip）在同一方法内手动 SUM 多个字段。
     * </p>
     */
    private BigDecimal sumField(String entityName, String selectFields, QFilter[] filters, String fieldAlias) {
        BigDecimal sum = BigDecimal.ZERO;
        // The alias is part of the data set name, so different sums in one run get distinct names.
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-sum-" + fieldAlias, entityName, selectFields, filters, null)) {
            for (Row row : ds) {
                BigDecimal val = row.getBigDecimal(fieldAlias);
                if (val != null) {
                    sum = sum.add(val);
                }
            }
        }
        return sum;
    }

    /**
     * 计算百分比（分子/分母*100），保留2位小数
     */
    private BigDecimal calcRate(BigDecimal value, BigDecimal base) {
        // Checked first, so a null or zero base gives null even when value is null.
        if (base == null || base.compareTo(BigDecimal.ZERO) == 0) {
            return null; // 除数为空或为0时返回null
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Example: value 1 and base 3 give 100 / 3 = 33.333… → 33.33.
        return value.multiply(BigDecimal.valueOf(100)).divide(base, 2, RoundingMode.HALF_UP);
    }

    /**
     * 查询 pom_mftorder 的分录IDs (entryIds)
     */
    private Set<Long> queryOrderEntryIds(QFilter[] baseFilters, Set<Long> filteredOrderIds) {
        Set<Long> idSet = new HashSet<Long>();
        QFilter[] qf = buildOrderFilters(baseFilters, filteredOrderIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-entryIds", "pom_mftorder",
                "treeentryentity.id AS entryid", qf, null)) {
            for (Row row : ds) {
                Long entryId = row.getLong("entryid");
                if (entryId != null) {
                    idSet.add(entryId);
                }
            }
        }
        return idSet;
    }

    /**
     * 从 sfc_manftech 查询 mftentryseq，作为 pom_mftorder 的分录ID
     */
    private Set<Long> queryEntryIdsFromSfcManftech(List<QFilter> sfcProcessFilters) {
        Set<Long> idSet = new HashSet<Long>();
        String selectFields = "mftentryseq AS entryId";
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-sfcEntryIds", "sfc_manftech",
                selectFields, sfcProcessFilters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                // The value is read under the alias given in selectFields; rows with a null value
                // are skipped.
                Long entryId = row.getLong("entryId");
                if (entryId != null) {
                    idSet.add(entryId);
                }
            }
        }
        return idSet;
    }

    /**
     * 按车间从 sfc_manftech 工序分录（oprworkshop）查出工单 IDs
     */
    private Set<Long> queryOrderIdsByWorkshop(Set<Long> workshopIds) {
        Set<Long> idSet = new HashSet<Long>();
        if (workshopIds == null || workshopIds.isEmpty()) {
            return idSet;
        }
        // Only completed process bills with at least one operation in the given workshops are
        // used.
        QFilter filter = new QFilter("billstatus", "=", "C")
                .and("oprentryentity.oprworkshop", "in", workshopIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-workshop", "sfc_manftech",
                "manufactureorderid", new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                // The order ID is stored as text here, so it is parsed; a value that is not a
                // number is logged and skipped rather than failing the whole analysis.
                String orderIdStr = row.getString("manufactureorderid");
                if (orderIdStr != null && !orderIdStr.isEmpty()) {
                    try {
                        idSet.add(Long.parseLong(orderIdStr));
                    } catch (NumberFormatException e) {
                        logger.warn("manufactureorderid无法转为Long: %s", orderIdStr);
                    }
                }
            }
        }
        return idSet;
    }

    /**
     * 根据工序工作中心过滤条件，从 sfc_manftech 查出工单 IDs 集合
     */
    private Set<Long> queryOrderIdsByProcessWorkCenter(Set<Long> workCenterIds) {
        Set<Long> idSet = new HashSet<Long>();
        if (workCenterIds == null || workCenterIds.isEmpty()) {
            return idSet;
        }
        // Same lookup as by workshop, but matching the operation work center.
        QFilter filter = new QFilter("billstatus", "=", "C")
                .and("oprentryentity.oprworkcenter", "in", workCenterIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-processWc", "sfc_manftech",
                "manufactureorderid", new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                String orderIdStr = row.getString("manufactureorderid");
                if (orderIdStr != null && !orderIdStr.isEmpty()) {
                    try {
                        idSet.add(Long.parseLong(orderIdStr));
                    } catch (NumberFormatException e) {
                        logger.warn("manufactureorderid无法转为Long: %s", orderIdStr);
                    }
                }
            }
        }
        return idSet;
    }

    /** 构建 pom_mftorder 的过滤条件（将过滤后的工单 IDs 作为追加的 QFilter） */
    private QFilter[] buildOrderFilters(QFilter[] baseFilters, Set<Long> filteredOrderIds) {
        // Without a restriction the shared base array is returned unchanged; otherwise a new array
        // with one extra "id in" filter is built, leaving baseFilters untouched.
        if (filteredOrderIds != null && !filteredOrderIds.isEmpty()) {
            List<QFilter> merged = new ArrayList<QFilter>(baseFilters.length + 1);
            for (QFilter f : baseFilters) merged.add(f);
            merged.add(new QFilter("id", "in", filteredOrderIds));
            return merged.toArray(new QFilter[0]);
        }
        return baseFilters;
    }

    /**
     * 构建 sfc_manftech 过滤条件（工序口径使用）
     */
    private List<QFilter> buildSfcManftechFilters(Set<Long> orgIds, Set<Long> workCenterIds,
                                                   Set<Long> deptIds, Set<Long> workshopIds,
                                                   Date startDate, Date endDateInclusive) {
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("billstatus", "=", "C"));
        // 按工序计划完工时间筛选
        filters.add(new QFilter("oprentryentity.oprplanfinishtime", ">=", startDate));
        filters.add(new QFilter("oprentryentity.oprplanfinishtime", "<=", endDateInclusive));

        if (orgIds != null && !orgIds.isEmpty()) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        if (workCenterIds != null && !workCenterIds.isEmpty()) {
            filters.add(new QFilter("oprentryentity.oprworkcenter", "in", workCenterIds));
        }
        if (deptIds != null && !deptIds.isEmpty()) {
            // The department IDs from the "deptId" parameter are matched against
            // productionworkshop on the process bill.
            filters.add(new QFilter("productionworkshop", "in", deptIds));
        }
        if (workshopIds != null && !workshopIds.isEmpty()) {
            filters.add(new QFilter("oprentryentity.oprworkshop", "in", workshopIds));
        }
        return filters;
    }

    /**
     * Mirrors what the full path yields for an empty order set: quantities zero and rates null, so
     * callers see one shape for "nothing matched".
     */
    private Map<String, Object> buildZeroResult() {
        Map<String, Object> result = new HashMap<String, Object>(16);
        result.put("plannedQty", BigDecimal.ZERO);
        result.put("completedQty", BigDecimal.ZERO);
        result.put("wipQty", BigDecimal.ZERO);
        result.put("deliveryRate", null);
        result.put("onTimeStartRate", null);
        result.put("onTimeFinishRate", null);
        result.put("reworkQty", BigDecimal.ZERO);
        result.put("reworkRate", null);
        result.put("pickingQty", BigDecimal.ZERO);
        result.put("inputOutputRate", null);
        return result;
    }

    // ==================== 参数提取辅助方法 ====================

    private String getStringParam(Map<String, Object> params, String key) {
        // Returns null for a null map, a missing key or a null value; any other value is turned
        // into text with toString.
        if (params != null && params.containsKey(key)) {
            Object val = params.get(key);
            return val != null ? val.toString() : null;
        }
        return null;
    }

    private Set<Long> getLongSetParam(Map<String, Object> params, String key) {
        if (params != null && params.containsKey(key)) {
            Object val = params.get(key);
            // Only a List value is accepted; a single number or any other collection type is
            // treated as "no filter".
            if (!(val instanceof List)) {
                return null;
            }
            List<?> list = (List<?>) val;
            if (list.isEmpty()) {
                return null;
            }
            // 类型转换：优先用 Number.longValue()，否则用 Long.parseLong(toString())；
            // 无法转换的项跳过并写 warn 日志。
            Set<Long> ids = new HashSet<Long>(
                    Math.max((int) (list.size() / 0.75f) + 1, 16));
            for (Object item : list) {
                // Null items are skipped silently, while items that cannot be parsed as numbers
                // are skipped with a warning.
                if (item == null) continue;
                if (item instanceof Number) {
                    ids.add(((Number) item).longValue());
                } else {
                    try {
                        ids.add(Long.parseLong(item.toString()));
                    } catch (NumberFormatException e) {
                        logger.warn("getLongSetParam: %s 值 %s 无法转为 Long，跳过", key, item);
                    }
                }
            }
            // A list whose items were all skipped is treated like an absent key, so callers only
            // need to test for null.
            return ids.isEmpty() ? null : ids;
        }
        return null;
    }

    /**
     * Set<Long> 转 Set<String>
     * capacity 按 longSet.size()/0.75+1 预估，避免多次扩容
     */
    private Set<String> toStringSet(Set<Long> longSet) {
        // Returns a new empty set, never null, for null or empty input.
        if (longSet == null || longSet.isEmpty()) {
            return new HashSet<String>();
        }
        // Example: 3 IDs give an initial capacity of 3 / 0.75 + 1 = 5.
        Set<String> strSet = new HashSet<String>((int)(longSet.size() / 0.75f) + 1);
        for (Long val : longSet) {
            if (val != null) {
                strSet.add(val.toString());
            }
        }
        return strSet;
    }
}
