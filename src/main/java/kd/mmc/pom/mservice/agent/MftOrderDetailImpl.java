/*
 * Answers a progress query for one production order number: it loads every entry of the approved
 * order, loads the process-plan rows linked to that order, and turns each entry into a result map
 * with status, quantities, rates, timeline, process list and summary text. query drives the flow.
 * queryEntriesByBillNo and queryProcessesByOrderIds read the two entities, and buildEntryResult
 * calls the status, timeline, process and summary builders for each entry. One midnight-truncated
 * today value is computed at the start and passed to every builder, so all day counts in one
 * response share the same reference day. Later branches match on the localized labels produced by
 * evaluateOrderStatus and buildProcessDetails, so those texts and their resource keys must stay in
 * step.
 */
package kd.mmc.pom.mservice.agent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.mmc.pom.mservice.api.agent.IMftOrderDetailService;

/**
 * 单工单进度查询Impl
 *
 * <p>
 * 双实体关联模式：
 * <ul>
 * <li>pom_mftorder - 生产工单（任务状态/计划时间/实际时间/数量）</li>
 * <li>sfc_manftech - 制造工艺计划单（各工序进度）</li>
 * </ul>
 * </p>
 * <p>
 * 查询入口：单据编号（billno）
 * </p>
 */
public class MftOrderDetailImpl implements IMftOrderDetailService {

    private static final Log logger = LogFactory.getLog(MftOrderDetailImpl.class);

    /**
     * 数据源key前缀
     */
    private static final String DS_PREFIX = "MftOrderDetailImpl";

    /**
     * 生产工单实体
     */
    private static final String ENTITY_MFT_ORDER = "pom_mftorder";

    /**
     * 制造工艺计划单实体
     */
    private static final String ENTITY_MFT_TECH = "sfc_manftech";

    /**
     * 生产工单报工单实体（未使用）
     */
    private static final String ENTITY_MFT_REPORT = "pom_mftorderreport";

    // ==================== 任务状态码定义（生产工单实体 taskstatus 字段） ====================
    /**
     * 未开工
     */
    private static final String TASK_STATUS_NOT_START = "A";
    /**
     * 已开工
     */
    private static final String TASK_STATUS_STARTED = "B";
    /**
     * 已完工
     */
    private static final String TASK_STATUS_FINISHED = "C";
    /**
     * 部分完工
     */
    private static final String TASK_STATUS_PART_FINISHED = "D";

    // ==================== 工序状态码定义（工艺计划单 oprstatus 字段） ====================
    /**
     * 创建
     */
    private static final String PROCESS_STATUS_CREATED = "A";
    /**
     * 计划
     */
    private static final String PROCESS_STATUS_PLANNED = "B";
    /**
     * 计划确认
     */
    private static final String PROCESS_STATUS_PLAN_CONFIRMED = "C";
    /**
     * 下达
     */
    private static final String PROCESS_STATUS_RELEASED = "D";
    /**
     * 计划下单
     */
    private static final String PROCESS_STATUS_PLAN_ORDERED = "G";
    /**
     * 开工
     */
    private static final String PROCESS_STATUS_STARTED = "E";
    /**
     * 完工
     */
    private static final String PROCESS_STATUS_FINISHED = "F";

    /**
     * 状态颜色常量
     */
    private static final String COLOR_BLUE = "blue";
    /**
     * Green marks an on-time finish and a zero process delay, gray marks a not-started order, and
     * red marks any delayed order status or a process delay of five days or more. Blue is used
     * only for an order still in progress without delay. The process-level orange shade is written
     * as a literal in buildProcessDetails rather than as a constant here.
     */
    private static final String COLOR_GREEN = "green";
    private static final String COLOR_GRAY = "gray";
    private static final String COLOR_RED = "red";

    /**
     * 日期格式
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Returns either the full result map or a map holding only an "error" message. It does not
     * throw for lookup failures: a missing order and any exception raised by the queries or
     * builders are both turned into that error map.
     */
    @Override
    public Map<String, Object> query(Map<String, Object> params) {
        // orderNo is null when params is null, lacks the key, or maps it to null. It is then
        // passed unchanged into the billno filter and into the messages below.
        String orderNo = getStringParam(params, "orderNo");

        try {
            // 1. 获取今日日期（同一天内多次查询时延期天数固定不变）
            Date today = getTodayDate();

            // 2. 查询生产工单分录数据（按单据编号查所有分录）
            List<Map<String, Object>> allEntries = queryEntriesByBillNo(orderNo);
            // An order number with no approved bill, or a bill with no entry rows, yields a single
            // "error" entry instead of an empty result. This early return also guarantees that the
            // later get(0) calls always find an element.
            if (allEntries.isEmpty()) {
                Map<String, Object> errResult = new LinkedHashMap<>();
                errResult.put("error",
                        String.format(ResManager.loadKDString("未找到工单编号为%1$s的生产工单", "MftOrderDetailImpl_9", "mmc-pom-mservice", new Object[]{}), orderNo));
                return errResult;
            }

            // 2.1 取表头关联信息
            Map<String, Object> firstEntry = allEntries.get(0);
            // All rows come from the billno filter, and the header id of the first row is the one
            // used to look up process-plan rows for the whole response.
            Long orderId = (Long) firstEntry.get("orderId");
            String orgName = (String) firstEntry.get("orgName");

            // 3. 查询工单工序数据（传orderId，按工单+分录维度关联）
            Set<Long> orderIdSet = new HashSet<>(1);
            orderIdSet.add(orderId);
            // A one-element set reuses the batch process lookup, which groups its rows by order
            // id. The result is then unwrapped for this single order.
            Map<Long, List<Map<String, Object>>> processMap = queryProcessesByOrderIds(orderIdSet);
            // An order without process-plan rows gets an empty list. Every entry then shows no
            // processes, no process delay and a current process of 未开工.
            List<Map<String, Object>> processes = processMap.getOrDefault(orderId, new ArrayList<>());

            // 4. 构建每行分录的详情（按分录关联工序）
            List<Map<String, Object>> entries = new ArrayList<>(allEntries.size());
            for (int i = 0; i < allEntries.size(); i++) {
                Map<String, Object> entry = allEntries.get(i);
                Long entryId = (Long) entry.get("entryId");
                // 按分录筛选工序
                List<Map<String, Object>> entryProcesses = new ArrayList<>(processes.size());
                for (Map<String, Object> p : processes) {
                    // A process is attached to an entry when its entrySeq value equals this
                    // entry's entryId. That value is the header mftentryseq, or the line-level
                    // entrymftentryseq when the header has none. Both sides are Long, so equals
                    // compares values. A process matching no entry is dropped from the response,
                    // and a process can match at most one entry.
                    if (entryId.equals(p.get("entrySeq"))) {
                        entryProcesses.add(p);
                    }
                }
                // Each entry is built independently with the shared today value, so entries in one
                // response never disagree about the reference day.
                entries.add(buildEntryResult(entry, entryProcesses, today));
            }

            // 5. 取第一行的状态信息作为根级兼容字段
            Map<String, Object> firstEntryResult = entries.get(0);

            // 6. 组装最终结果
            Map<String, Object> result = new LinkedHashMap<>(16);

            // 6.1 工单基本信息（根级，公用）
            Map<String, Object> orderInfoResult = new LinkedHashMap<>(6);
            // Header-level product, department and unit are taken from the first entry, which is
            // the lowest line number because of the seq ordering in the query. For an order whose
            // lines carry different materials, these fields describe line one only.
            orderInfoResult.put("orderNo", orderNo);
            orderInfoResult.put("productName", firstEntry.getOrDefault("productName", ""));
            orderInfoResult.put("productCode", firstEntry.getOrDefault("productCode", ""));
            orderInfoResult.put("orgName", orgName);
            orderInfoResult.put("deptName", firstEntry.getOrDefault("deptName", ""));
            orderInfoResult.put("unit", firstEntry.getOrDefault("unitName", ""));
            result.put("orderInfo", orderInfoResult);

            // 6.2 从第一行复制状态信息到根级
            result.put("status", firstEntryResult.get("status"));
            // The root-level status fields mirror the first entry only. They are references to the
            // same objects stored in entries.get(0), not copies. Callers that need the state of
            // other lines must read the entries list.
            result.put("statusColor", firstEntryResult.get("statusColor"));
            result.put("statusInfo", firstEntryResult.get("statusInfo"));
            result.put("currentProcess", firstEntryResult.get("currentProcess"));
            result.put("progress", firstEntryResult.get("progress"));
            result.put("quantities", firstEntryResult.get("quantities"));
            result.put("deliveryRate", firstEntryResult.get("deliveryRate"));
            result.put("timeline", firstEntryResult.get("timeline"));
            result.put("processes", firstEntryResult.get("processes"));
            result.put("hasDelayed", firstEntryResult.get("hasDelayed"));
            result.put("delayDays", firstEntryResult.get("delayDays"));
            result.put("startDelayDays", firstEntryResult.get("startDelayDays"));
            // delayAnalysis is always null here and supportsDelayAnalysis is always true. Neither
            // value depends on the order being queried.
            result.put("delayAnalysis", null);
            result.put("supportsDelayAnalysis", true);
            result.put("aiSummary", firstEntryResult.get("aiSummary"));

            // 6.3 分录信息
            result.put("entryCount", allEntries.size());
            // entryCount equals entries.size(), because exactly one result map is built for each
            // entry row.
            result.put("entries", entries);

            return result;

        } catch (Exception e) {
            logger.error("单工单进度查询异常: orderNo=%s", orderNo, e);
            // The exception message becomes part of the localized error text, so a query failure
            // reaches the caller as data. The caller never sees a thrown exception.
            Map<String, Object> errResult = new LinkedHashMap<>();
            errResult.put("error", String.format(ResManager.loadKDString("查询异常：%1$s", "MftOrderDetailImpl_10", "mmc-pom-mservice", new Object[]{}), e.getMessage()));
            return errResult;
        }
    }

    /**
     * 构建单行分录的完整结果
     *
     * @param entry 分录数据
     * @param processes 该分录的工序列表
     * @param today 今日日期（同一天内多次查询时延期天数固定不变）
     * @return 分录详情结果
     */
    private Map<String, Object> buildEntryResult(Map<String, Object> entry, List<Map<String, Object>> processes, Date today) {
        String taskStatus = (String) entry.get("taskStatus");
        Date planStartDate = (Date) entry.get("planStartDate");
        Date planEndDate = (Date) entry.get("planEndDate");
        Date actualStartDate = (Date) entry.get("actualStartDate");
        Date actualEndDate = (Date) entry.get("actualEndDate");
        // plannedQty is the base-unit quantity, the same unit into which calcQuantitiesByEntry
        // converts the qualified, scrap, rework and repair figures. That keeps all numbers on one
        // scale.
        BigDecimal plannedQty = entry.get("baseQty") != null ? (BigDecimal) entry.get("baseQty") : BigDecimal.ZERO;
        BigDecimal completedQty = entry.get("completedQty") != null ? (BigDecimal) entry.get("completedQty") : BigDecimal.ZERO;
        // 3.2 分录序号（entrySeq 为 Long 类型，需转换）
        Object entrySeqObj = entry.get("entrySeq");
        // entrySeq arrives as a Long from the query and is narrowed to Integer for display. It
        // stays null only when the stored value is not a Number.
        Integer entrySeq = entrySeqObj instanceof Number ? ((Number) entrySeqObj).intValue() : null;

        // 计算各类数量（按分录）
        Map<String, BigDecimal> entryQtys = calcQuantitiesByEntry(entry);
        // The four category quantities are already converted to whole base units. The zero
        // defaults here mirror the zeros that calcQuantitiesByEntry always seeds.
        BigDecimal qualifiedQty = entryQtys.getOrDefault("qualified", BigDecimal.ZERO);
        BigDecimal scrapQty = entryQtys.getOrDefault("scrap", BigDecimal.ZERO);
        BigDecimal reworkQty = entryQtys.getOrDefault("rework", BigDecimal.ZERO);
        BigDecimal repairQty = entryQtys.getOrDefault("repair", BigDecimal.ZERO);

        // 在制数量 = 计划数量 - 累计完工入库数量
        BigDecimal inProgressQty = plannedQty.subtract(completedQty);
        // Completed can exceed planned, and the in-progress figure is then clamped at zero. For
        // example, planned 100 and completed 105 gives 0, not -5.
        if (inProgressQty.compareTo(BigDecimal.ZERO) < 0) {
            inProgressQty = BigDecimal.ZERO;
        }

        // 3.4 判断工单状态（基于生产工单实体）
        OrderStatusInfo statusInfo = evaluateOrderStatus(taskStatus, planStartDate, planEndDate, actualEndDate, today);
        // statusInfoMap reuses the label from evaluateOrderStatus to pick which date fields and
        // which description to include, so the order of these two calls is fixed.
        Map<String, Object> statusInfoMap = buildStatusInfoMap(statusInfo, planStartDate, planEndDate, actualStartDate, actualEndDate, today);

        // 3.5 确定当前工序（仅使用sfc_manftech数据）
        String currentProcess = getCurrentProcessName(processes);

        // 3.6 计算各项进度指标
        BigDecimal progressRate = calcRate(completedQty, plannedQty);
        // calcRate returns null for a zero or missing plan, and that null becomes a progress of
        // 0.0. For example, completed 45 of planned 60 gives 75.00.
        double progress = progressRate != null ? progressRate.doubleValue() : 0.0;

        // deliveryRate uses the same completed/planned ratio as progress, so both fields always
        // carry the same number.
        BigDecimal deliveryRate = calcRate(completedQty, plannedQty);

        // 3.7 构建时间线
        Map<String, Object> timeline = buildTimeline(planStartDate, planEndDate, actualStartDate, actualEndDate, statusInfo, today);

        // 3.8 构建工序详情列表（全部使用sfc_manftech数据）
        List<Map<String, Object>> processDetails = buildProcessDetails(processes, today);

        // 3.9 判断是否有工序延期
        boolean hasDelayedProcess = false;
        for (Map<String, Object> p : processDetails) {
            String label = (String) p.get("statusLabel");
            // Only the two delay labels written by buildProcessDetails count here (resource keys
            // _49 and _47). They are compared as loaded texts, so these keys must match the ones
            // used there. The loop stops at the first delayed process.
            if (ResManager.loadKDString("开工延期", "MftOrderDetailImpl_49", "mmc-pom-mservice", new Object[]{}).equals(label) || ResManager.loadKDString("完工延期", "MftOrderDetailImpl_47", "mmc-pom-mservice", new Object[]{}).equals(label)) {
                hasDelayedProcess = true;
                break;
            }
        }

        // 3.10 构建AI总结（按分录维度描述）
        String aiSummary = buildEntryAiSummary(
                (String) entry.get("orderNumber"),
                entrySeq,
                statusInfo, plannedQty, completedQty, inProgressQty,
                planEndDate, actualEndDate, today);

        // 3.11 组装单行分录结果
        Map<String, Object> entryResult = new LinkedHashMap<>();
        entryResult.put("entrySeq", entrySeq != null ? entrySeq : 1);
        entryResult.put("entryLabel", String.format(ResManager.loadKDString("行号%1$s", "MftOrderDetailImpl_11", "mmc-pom-mservice", new Object[]{}), (entrySeq != null ? entrySeq : 1)));
        entryResult.put("unit", entry.getOrDefault("unitName", ""));
        entryResult.put("productName", entry.getOrDefault("productName", ""));
        entryResult.put("productCode", entry.getOrDefault("productCode", ""));
        entryResult.put("workCenterName", entry.getOrDefault("workCenterName", ""));
        entryResult.put("deptName", entry.getOrDefault("deptName", ""));
        entryResult.put("status", statusInfo.displayStatus);
        entryResult.put("statusColor", statusInfo.color);
        entryResult.put("statusInfo", statusInfoMap);
        entryResult.put("currentProcess", currentProcess);
        // progressRate already has two decimals, so this rounding only normalizes the double
        // value. A progress of 75.0 stays 75.0.
        entryResult.put("progress", Math.round(progress * 100.0) / 100.0);

        Map<String, Object> quantities = new LinkedHashMap<>();
        // Every quantity is sent as a plain string without trailing zeros through fmtQty. A null
        // quantity shows as "0".
        quantities.put("planned", fmtQty(plannedQty));
        quantities.put("completed", fmtQty(completedQty));
        quantities.put("inProgress", fmtQty(inProgressQty));
        quantities.put("qualified", fmtQty(qualifiedQty));
        quantities.put("scrapped", fmtQty(scrapQty));
        quantities.put("reworked", fmtQty(reworkQty));
        quantities.put("repaired", fmtQty(repairQty));
        entryResult.put("quantities", quantities);

        entryResult.put("deliveryRate", deliveryRate != null ? deliveryRate.doubleValue() : 0.0);
        entryResult.put("timeline", timeline);
        entryResult.put("processes", processDetails);
        // hasDelayed is true when the entry status is itself a delay status, or when any of its
        // processes carries a start or finish delay label. An entry that is on time at order level
        // can still be flagged by a late process.
        entryResult.put("hasDelayed", hasDelayedProcess || statusInfo.isDelayed);
        // delayDays and startDelayDays come from the timeline. The timeline counts from actual
        // dates when they exist and from today otherwise.
        entryResult.put("delayDays", timeline.get("finishDelayDays"));
        entryResult.put("startDelayDays", timeline.get("startDelayDays"));
        entryResult.put("aiSummary", aiSummary);

        return entryResult;
    }

    /**
     * 计算单个分录的各类数量
     *
     * @param entry 分录数据
     * @return 包含 qualified、scrap、rework、repair 四类数量的 Map
     */
    private Map<String, BigDecimal> calcQuantitiesByEntry(Map<String, Object> entry) {
        // All four keys start at zero, so callers always find them, even when the entry has no
        // value for a category.
        Map<String, BigDecimal> result = new HashMap<>();
        result.put("qualified", BigDecimal.ZERO);
        result.put("scrap", BigDecimal.ZERO);
        result.put("rework", BigDecimal.ZERO);
        result.put("repair", BigDecimal.ZERO);

        BigDecimal qty = (BigDecimal) entry.get("qty");
        BigDecimal baseQty = (BigDecimal) entry.get("baseQty");
        BigDecimal qualifiedQty = (BigDecimal) entry.get("qualifiedQty");
        BigDecimal scrapQty = (BigDecimal) entry.get("scrapQty");
        BigDecimal reworkQty = (BigDecimal) entry.get("reworkQty");
        BigDecimal repairQty = (BigDecimal) entry.get("repairQty");

        // 计算换算因子：baseQty / qty
        BigDecimal convFactor = BigDecimal.ONE;
        // The factor converts quantities in the entry's own unit into base units. It stays 1 when
        // qty or baseQty is missing or qty is not positive, so no division by zero occurs.
        // Example: qty 10 and baseQty 20 give a factor of 2.0000000000 (ten decimals, half-up).
        if (qty != null && baseQty != null && qty.compareTo(BigDecimal.ZERO) > 0) {
            convFactor = baseQty.divide(qty, 10, RoundingMode.HALF_UP);
        }

        // 将各类数量乘以换算因子，转为基本单位（整数）
        if (qualifiedQty != null) {
            // Each converted quantity is rounded half-up to a whole number. For example, qualified
            // 3.25 with factor 2 gives 6.50, which becomes 7. A missing category keeps its seeded
            // zero.
            result.put("qualified", qualifiedQty.multiply(convFactor).setScale(0, RoundingMode.HALF_UP));
        }
        if (scrapQty != null) {
            result.put("scrap", scrapQty.multiply(convFactor).setScale(0, RoundingMode.HALF_UP));
        }
        if (reworkQty != null) {
            result.put("rework", reworkQty.multiply(convFactor).setScale(0, RoundingMode.HALF_UP));
        }
        if (repairQty != null) {
            result.put("repair", repairQty.multiply(convFactor).setScale(0, RoundingMode.HALF_UP));
        }

        return result;
    }

    /**
     * 构建分录级别 AI 总结（按分录维度描述）
     */
    private String buildEntryAiSummary(String orderNo, Integer entrySeq,
            OrderStatusInfo statusInfo, BigDecimal plannedQty,
            BigDecimal completedQty, BigDecimal inProgressQty,
            Date planEndDate, Date actualEndDate, Date today) {
        // The text is built from a quantity sentence, then a finish-date clause that depends on
        // the status label. A fixed delay-reason placeholder is appended only when the status is a
        // delay status.
        StringBuilder sb = new StringBuilder();

        // The variant with the line number is used whenever entrySeq is known. The shorter
        // template drops only the line number and keeps the same quantities.
        if (entrySeq != null) {
            sb.append(String.format(ResManager.loadKDString("工单%1$s行号%2$s当前状态为%3$s，计划生产%4$s件，已完工%5$s件，剩余%6$s件待生产。", "MftOrderDetailImpl_37", "mmc-pom-mservice", new Object[]{}),
                    orderNo, entrySeq, statusInfo.displayStatus,
                    fmtQty(plannedQty), fmtQty(completedQty), fmtQty(inProgressQty)));
        } else {
            sb.append(String.format(ResManager.loadKDString("工单%1$s当前状态为%2$s，计划生产%3$s件，已完工%4$s件，剩余%5$s件待生产。", "MftOrderDetailImpl_38", "mmc-pom-mservice", new Object[]{}),
                    orderNo, statusInfo.displayStatus,
                    fmtQty(plannedQty), fmtQty(completedQty), fmtQty(inProgressQty)));
        }

        // 根据不同状态描述预计完工日期
        String planEndText = planEndDate != null ? formatDate(planEndDate) : ResManager.loadKDString("未设置", "MftOrderDetailImpl_21", "mmc-pom-mservice", new Object[]{});
        // Finished statuses describe the actual finish against the plan. The delay clause needs
        // both dates and the delayed flag, and its day count comes from daysBetween(planEnd,
        // actualEnd). Without an actual end, only the planned date is stated.
        if (ResManager.loadKDString("按期完工", "MftOrderDetailImpl_12", "mmc-pom-mservice", new Object[]{}).equals(statusInfo.displayStatus)
                || ResManager.loadKDString("完工延期", "MftOrderDetailImpl_15", "mmc-pom-mservice", new Object[]{}).equals(statusInfo.displayStatus)) {
            if (actualEndDate != null && statusInfo.isDelayed && planEndDate != null) {
                long delayDays = daysBetween(planEndDate, actualEndDate);
                sb.append(String.format(ResManager.loadKDString("该分录预计完工日期为%1$s，实际完工时间为%2$s，已延期%3$s天", "MftOrderDetailImpl_39", "mmc-pom-mservice", new Object[]{}),
                        planEndText, formatDate(actualEndDate), delayDays));
            } else if (actualEndDate != null) {
                sb.append(String.format(ResManager.loadKDString("该分录预计完工日期为%1$s，实际完工时间为%2$s", "MftOrderDetailImpl_40", "mmc-pom-mservice", new Object[]{}),
                        planEndText, formatDate(actualEndDate)));
            } else {
                sb.append(String.format(ResManager.loadKDString("该分录预计完工日期为%1$s", "MftOrderDetailImpl_20", "mmc-pom-mservice", new Object[]{}), planEndText));
            }
        } else if (planEndDate != null && today.before(planEndDate)) {
            // 未到计划完工：距离完工天数
            long remaining = daysBetween(today, planEndDate);
            // For an unfinished entry whose plan end is still ahead, the clause gives the days
            // remaining. For example, today at day 10 and plan end at day 13 give 3. A plan end
            // later on today's own date still counts as ahead and reports 0 remaining days.
            sb.append(String.format(ResManager.loadKDString("该分录预计完工日期为%1$s距离完工%2$s天", "MftOrderDetailImpl_41", "mmc-pom-mservice", new Object[]{}), planEndText, remaining));
        } else if (planEndDate != null && !today.before(planEndDate)) {
            // 已过计划完工：按今日计算延期天数
            long delayDays = daysBetween(planEndDate, today);
            // Once today is not before the plan end, the clause counts whole days from the plan
            // end to today. A plan end exactly at today's midnight gives 0 days overdue. This also
            // applies to entries that have not started.
            sb.append(String.format(ResManager.loadKDString("该分录预计完工日期为%1$s，已延期%2$s天", "MftOrderDetailImpl_42", "mmc-pom-mservice", new Object[]{}), planEndText, delayDays));
        } else {
            sb.append(String.format(ResManager.loadKDString("该分录预计完工日期为%1$s", "MftOrderDetailImpl_20", "mmc-pom-mservice", new Object[]{}), planEndText));
        }
        // The period closes whichever finish clause was appended, because none of those templates
        // ends with one.
        sb.append("。");

        if (statusInfo.isDelayed) {
            // The reason text is a fixed string. It is added for every delay status, whether the
            // delay is in starting, in progress or in finishing.
            sb.append(ResManager.loadKDString("主要延期原因：（延期异常定位分析待补充）", "MftOrderDetailImpl_26", "mmc-pom-mservice", new Object[]{}));
        }

        return sb.toString();
    }

    /**
     * 根据单据编号查询所有生产工单分录
     *
     * @param orderNo 单据编号
     * @return 分录列表
     */
    private List<Map<String, Object>> queryEntriesByBillNo(String orderNo) {
        // Each returned map is one entry row of the order. The column aliases become the keys read
        // later by query, buildEntryResult and calcQuantitiesByEntry.
        List<Map<String, Object>> entries = new ArrayList<>();

        // 查询条件：单据状态C，按工单编号精确查询
        // 组织/部门字段说明：
        // - org: 组织
        // - treeentryentity.producedept: 生产部门（分录级别）
        String selectFields = "id AS orderId," +
                "treeentryentity.id AS entryId," +
                "treeentryentity.seq AS entrySeq," +
                "billno AS orderNumber," +
                "treeentryentity.taskstatus AS taskStatus," +
                "treeentryentity.planbegintime AS planStartDate," +
                "treeentryentity.planendtime AS planEndDate," +
                "treeentryentity.startworktime AS actualStartDate," +
                "treeentryentity.endworktime AS actualEndDate," +
                "treeentryentity.baseqty AS baseQty," +
                "treeentryentity.quainwaqty AS completedQty," +
                "treeentryentity.qty AS qty," +
                // 各类数量字段（分录级别）
                "treeentryentity.qualifiedqty," +
                "treeentryentity.scrapqty," +
                "treeentryentity.reworkqty," +
                "treeentryentity.repairqty," +
                "treeentryentity.baseunit," +
                "treeentryentity.baseunit.name AS unitName," +
                "treeentryentity.materielmasterid," +
                "treeentryentity.materielmasterid.number AS productCode," +
                "treeentryentity.materielmasterid.name AS productName," +
                "treeentryentity.workcenter," +
                "treeentryentity.workcenter.number AS workCenterNumber," +
                "treeentryentity.workcenter.name AS workCenterName," +
                "org," +
                "org.name AS orgName," +
                "treeentryentity.producedept," +
                "treeentryentity.producedept.name AS deptName";

        // Only bills with billstatus C are read, so an order number that exists only in another
        // bill state is reported as not found. The process-plan query applies the same C filter to
        // its own bills.
        QFilter filter = new QFilter("billstatus", "=", "C")
                .and("billno", "=", orderNo);

        // Rows are ordered by entry seq ascending. The first element, which supplies the header
        // and root-level fields, is therefore the lowest line number.
        DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-entriesByNo",
                ENTITY_MFT_ORDER,
                selectFields,
                new QFilter[]{filter},
                "treeentryentity.seq ASC");

        try {
            // The DataSet is iterated once and is always closed in finally, even when mapping a
            // row throws.
            for (Row row : ds) {
                Map<String, Object> item = new HashMap<>(32);
                item.put("orderId", row.getLong("orderId"));
                item.put("orderNumber", row.getString("orderNumber"));
                // 3.1 分录内码（用于匹配工序）
                item.put("entryId", row.getLong("entryId"));
                // 3.2 分录序号（用于展示）
                item.put("entrySeq", row.getLong("entrySeq"));
                // 3.3 任务状态
                item.put("taskStatus", row.getString("taskStatus"));
                // 3.4 生产工单计划/实际时间信息
                item.put("planStartDate", row.getDate("planStartDate"));
                item.put("planEndDate", row.getDate("planEndDate"));
                item.put("actualStartDate", row.getDate("actualStartDate"));
                item.put("actualEndDate", row.getDate("actualEndDate"));
                // 3.5 数量信息
                item.put("baseQty", row.getBigDecimal("baseQty"));
                item.put("completedQty", row.getBigDecimal("completedQty"));
                item.put("qty", row.getBigDecimal("qty"));
                // 各类数量字段（按分录关联）
                item.put("qualifiedQty", row.getBigDecimal("treeentryentity.qualifiedqty"));
                item.put("scrapQty", row.getBigDecimal("treeentryentity.scrapqty"));
                item.put("reworkQty", row.getBigDecimal("treeentryentity.reworkqty"));
                item.put("repairQty", row.getBigDecimal("treeentryentity.repairqty"));
                // 3.6 物料信息
                item.put("productCode", row.getString("productCode"));
                // An empty or null material name falls back to the material code. The display then
                // shows the code instead of a blank name.
                item.put("productName", nvl(row.getString("productName"), row.getString("productCode")));
                // 3.7 工作中心信息
                item.put("workCenterNumber", row.getString("workCenterNumber"));
                item.put("workCenterName", row.getString("workCenterName"));
                // 3.8 关联信息
                item.put("orgName", row.getString("orgName"));
                item.put("deptName", row.getString("deptName"));
                item.put("unitName", row.getString("unitName"));

                entries.add(item);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return entries;
    }

    /**
     * 查询工单的工序数据（从制造工艺计划单sfc_manftech）
     *
     * <p>
     * 2.1 按工单 ID 批量查询，避免 N+1 问题
     * 2.2 关联条件：ENTITY_MFT_TECH.manufactureorderid in 工单 ID 集合
     * 2.3 从 oprentryentity 子实体获取工序信息
     * 2.4 每行为一个工序数据
     * </p>
     *
     * @param orderIds 工单 ID 集合
     * @return 按工单分组的工序映射：orderId -> List<工序详情Map>
     */
    private Map<Long, List<Map<String, Object>>> queryProcessesByOrderIds(Set<Long> orderIds) {
        // The returned map holds only orders that produced at least one valid row. Callers must
        // use getOrDefault or a null check for other ids.
        Map<Long, List<Map<String, Object>>> resultMap = new HashMap<>();

        // 2.1 参数校验：空集合直接返回空结果
        if (orderIds.isEmpty()) {
            // An empty id set returns an empty map without running a query.
            return resultMap;
        }

        // 2.2 构建查询字段
        String selectFields =
                // 表头关联键（工单 ID 匹配）
                "manufactureorderid AS orderId," +
                        // 分录标识：用于匹配生产工单分录
                        "mftentryseq AS entrySeq," +
                        // 工序行序号：用于排序
                        "oprentryentity.seq AS seq," +

                        // 行级所属生产工单分录（表头分录标识为空时使用）
                        "oprentryentity.entrymftentryseq AS opEntrySeq," +
                        // 工序编号：工序的业务编号
                        "oprentryentity.oprno AS processNo," +
                        // 工序名称：引用工序资料
                        "oprentryentity.oproperation," +
                        "oprentryentity.oproperation.number AS operationNumber," +
                        "oprentryentity.oproperation.name AS operationName," +
                        // 工序描述
                        "oprentryentity.oprdescription AS processDesc," +
                        // 工序计划数量
                        "oprentryentity.oprqty AS plannedQty," +
                        // 工序完工数量
                        "oprentryentity.oprtotalqualifiedbaseqty AS completedQty," +
                        // 工序计划开工时间
                        "oprentryentity.oprplanbegintime AS planStartDate," +
                        // 工序计划完工时间
                        "oprentryentity.oprplanfinishtime AS planEndDate," +
                        // 实际开工时间
                        "oprentryentity.actualstarttime AS actualStartDate," +
                        // 实际完工时间
                        "oprentryentity.actualcompletiontime AS actualEndDate," +

                        // 工作中心信息
                        "oprentryentity.oprworkcenter," +
                        "oprentryentity.oprworkcenter.number AS workCenterNumber," +
                        "oprentryentity.oprworkcenter.name AS workCenterName," +

                        // 工序状态
                        "oprentryentity.oprstatus AS processStatus";

        // 2.3 构建过滤条件
        // manufactureorderid in orderIds 的 String 集合
        Set<String> orderIdStrs = toStringSet(orderIds);
        // The order ids are passed into the IN filter as decimal strings built by toStringSet.
        QFilter filter = new QFilter("manufactureorderid", "in", orderIdStrs)
                .and("billstatus", "=", "C");  // 单据状态C

        // 2.4 执行批量查询
        DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-processes",
                ENTITY_MFT_TECH,
                selectFields,
                new QFilter[]{filter},
                null);

        try {
            // 2.5 按工单 ID（manufactureorderid）分组
            for (Row row : ds) {
                // 过滤无效/脏数据
                String orderIdStr = row.getString("orderId");
                // The order id is read back as a string and parsed. A row whose value is empty or
                // not a number is skipped instead of failing the whole query.
                if (orderIdStr == null || orderIdStr.isEmpty()) {
                    continue;
                }
                Long orderId;
                try {
                    orderId = Long.parseLong(orderIdStr);
                } catch (NumberFormatException e) {
                    // 无效的工单ID，跳过
                    continue;
                }

                // 2.6 构建工序详情 Map（单行 = 单个工序）
                Map<String, Object> process = new LinkedHashMap<>();

                // ---- 基本信息 ----
                // 行级所属生产工单分录
                Long opEntrySeq = row.getLong("opEntrySeq");
                // 表头分录标识，为空时取行级
                Long hdrEntrySeq = row.getLong("entrySeq");
                // The header-level entry seq takes priority, and the line-level value is used only
                // when the header has none. query later compares this value with each order
                // entry's entryId.
                process.put("entrySeq", hdrEntrySeq != null ? hdrEntrySeq : opEntrySeq);
                // 工序编号
                process.put("processNo", row.getString("processNo"));
                // 工序名称（oproperation.name）
                process.put("processName", row.getString("operationName"));
                // 工序描述
                process.put("processDesc", row.getString("processDesc"));

                // ---- 工序数量 ----
                // 工序计划数量
                process.put("plannedQty", row.getBigDecimal("plannedQty"));
                // 工序完工数量
                process.put("completedQty", row.getBigDecimal("completedQty"));

                // ---- 工序时间 ----
                // 计划开工时间
                process.put("planStartDate", row.getDate("planStartDate"));
                // 计划完工时间
                process.put("planEndDate", row.getDate("planEndDate"));
                // 实际开工时间
                process.put("actualStartDate", row.getDate("actualStartDate"));
                // 实际完工时间
                process.put("actualEndDate", row.getDate("actualEndDate"));

                // ---- 工作中心 ----
                // 工作中心名称
                process.put("workCenterName", row.getString("workCenterName"));
                // 工作中心编号
                process.put("workCenterNumber", row.getString("workCenterNumber"));

                // ---- 状态 ----
                process.put("processStatus", row.getString("processStatus"));

                // ---- 排序依据 ----
                process.put("seq", row.getLong("seq"));

                // 添加到分组
                resultMap.computeIfAbsent(orderId, k -> new ArrayList<>()).add(process);
            }
        } finally {
            // 确保资源释放
            if (ds != null) {
                ds.close();
            }
        }

        // 2.7 每工单内按工序行序号升序排序
        for (Map.Entry<Long, List<Map<String, Object>>> entry : resultMap.entrySet()) {
            // The query passes no ordering, so processes are sorted here within each order by
            // their line seq. buildProcessDetails and getCurrentProcessName then see them in that
            // sequence, which also fixes the order of names joined for the current process.
            entry.getValue().sort((a, b) -> {
                // 按seq升序（工序实体行的序号）
                Long seqA = (Long) a.getOrDefault("seq", 0L);
                Long seqB = (Long) b.getOrDefault("seq", 0L);
                return Long.compare(seqA, seqB);
            });
        }

        return resultMap;
    }

    // ==================== 工单状态判断 ====================

    /**
     * 工单状态信息（内部类）
     */
    private static class OrderStatusInfo {
        /**
         * 展示状态文本（如：在制中、未开工、在制延期等）
         */
        String displayStatus;
        /**
         * 状态颜色标识（blue/green/gray/red）
         */
        String color;
        /**
         * 是否存在延期
         */
        boolean isDelayed;

        /**
         * Holds one status decision: the display text, a color keyword, and whether the status
         * counts as delayed. The fields are set once here and only read afterwards.
         */
        OrderStatusInfo(String displayStatus, String color, boolean isDelayed) {
            this.displayStatus = displayStatus;
            this.color = color;
            this.isDelayed = isDelayed;
        }
    }

    /**
     * 基于生产工单实体判断工单状态
     *
     * <p>
     * 判断逻辑：
     *
     * <pre>
     * A 未开工:    planStartDate < today → 开工延期
     *              planStartDate >= today → 未开工
     * B 已开工:    planEndDate < today → 在制延期
     *              planEndDate >= today → 在制中
     * C 已完工:    actualEndDate > planEndDate → 完工延期（超期完工）
     *              actualEndDate <= planEndDate → 按期完工
     * D 部分完工:  planEndDate < today → 在制延期
     *              planEndDate >= today → 在制中
     * </pre>
     *
     * </p>
     *
     * @param taskStatus 任务状态码
     * @param planStartDate 计划开工日期
     * @param planEndDate 计划完工日期
     * @param actualEndDate 实际完工日期
     * @param today 今日日期
     * @return 工单状态信息
     */
    private OrderStatusInfo evaluateOrderStatus(String taskStatus, Date planStartDate, Date planEndDate, Date actualEndDate, Date today) {
        // Finished is checked first, then started or partly finished, then not started. Any other
        // or null taskStatus falls through to the not-started display without any delay check.
        boolean isFinished = TASK_STATUS_FINISHED.equals(taskStatus);
        boolean isNotStarted = TASK_STATUS_NOT_START.equals(taskStatus);
        boolean isStartedOrPartFinished = TASK_STATUS_STARTED.equals(taskStatus)
                || TASK_STATUS_PART_FINISHED.equals(taskStatus);

        // 1. 已完工
        if (isFinished) {
            // A finished order counts as late only when both dates exist and the actual end is
            // strictly after the plan end. The comparison uses full timestamps, so a later time on
            // the same calendar day also counts.
            boolean delayedFinish = planEndDate != null && actualEndDate != null
                    && actualEndDate.after(planEndDate);
            if (delayedFinish) {
                return new OrderStatusInfo(ResManager.loadKDString("完工延期", "MftOrderDetailImpl_15", "mmc-pom-mservice", new Object[]{}), COLOR_RED, true);
            }
            return new OrderStatusInfo(ResManager.loadKDString("按期完工", "MftOrderDetailImpl_12", "mmc-pom-mservice", new Object[]{}), COLOR_GREEN, false);
        }

        // 2. 已开工 / 部分完工（在制状态）
        if (isStartedOrPartFinished) {
            // 判断是否延期：计划完工日期 < 当前日期
            boolean delayedProgress = planEndDate != null
                    && planEndDate.before(today);
            // With today at midnight, a plan end anywhere on today's date is not before today, so
            // the order stays 在制中. Only a plan end on an earlier day marks it as 在制延期.
            if (delayedProgress) {
                return new OrderStatusInfo(ResManager.loadKDString("在制延期", "MftOrderDetailImpl_13", "mmc-pom-mservice", new Object[]{}), COLOR_RED, true);
            }
            return new OrderStatusInfo(ResManager.loadKDString("在制中", "MftOrderDetailImpl_1", "mmc-pom-mservice", new Object[]{}), COLOR_BLUE, false);
        }

        // 3. 未开工
        if (isNotStarted) {
            // 判断是否延期：计划开工日期 < 当前日期
            boolean startDelayed = planStartDate != null
                    && planStartDate.before(today);
            // A not-started order becomes 开工延期 only when its planned start lies on an earlier day.
            // A start scheduled for today or later stays 未开工.
            if (startDelayed) {
                return new OrderStatusInfo(ResManager.loadKDString("开工延期", "MftOrderDetailImpl_14", "mmc-pom-mservice", new Object[]{}), COLOR_RED, true);
            }
            return new OrderStatusInfo(ResManager.loadKDString("未开工", "MftOrderDetailImpl_3", "mmc-pom-mservice", new Object[]{}), COLOR_GRAY, false);
        }

        // 4. 其他状态（兜底）
        return new OrderStatusInfo(ResManager.loadKDString("未开工", "MftOrderDetailImpl_3", "mmc-pom-mservice", new Object[]{}), COLOR_GRAY, false);
    }

    /**
     * 构建状态描述信息
     *
     * @param statusInfo 工单状态信息
     * @param planStartDate 计划开工日期
     * @param planEndDate 计划完工日期
     * @param actualStartDate 实际开工日期
     * @param actualEndDate 实际完工日期
     * @param today 今日日期
     * @return 状态描述Map
     */
    private Map<String, Object> buildStatusInfoMap(OrderStatusInfo statusInfo, Date planStartDate,
            Date planEndDate, Date actualStartDate, Date actualEndDate, Date today) {
        // The branch is chosen by comparing displayStatus with the same localized labels that
        // evaluateOrderStatus produced. Each resource key here must match the key used there.
        Map<String, Object> info = new LinkedHashMap<>(8);
        info.put("label", statusInfo.displayStatus);

        String displayStatus = statusInfo.displayStatus;

        if (ResManager.loadKDString("在制中", "MftOrderDetailImpl_1", "mmc-pom-mservice", new Object[]{}).equals(displayStatus)) {
            // 在制中：计划完工、预计完工、距离完工X天
            info.put("plannedFinish", formatDate(planEndDate));
            info.put("estimatedFinish", formatDate(planEndDate));
            if (planEndDate != null) {
                // Days are counted from today's midnight to the plan end. For example, a plan end
                // two days ahead gives 距离完工2天.
                long days = daysBetween(today, planEndDate);
                info.put("description", String.format(ResManager.loadKDString("距离完工%1$s天", "MftOrderDetailImpl_25", "mmc-pom-mservice", new Object[]{}), days));
            } else {
                info.put("description", "");
            }
        } else if (ResManager.loadKDString("在制延期", "MftOrderDetailImpl_13", "mmc-pom-mservice", new Object[]{}).equals(displayStatus)) {
            // 在制延期：计划完工、预计完工、已延期X天
            info.put("plannedFinish", formatDate(planEndDate));
            info.put("estimatedFinish", formatDate(planEndDate));
            if (planEndDate != null) {
                // delayDays is added only when a plan end exists, so consumers must treat the key
                // as optional.
                long days = daysBetween(planEndDate, today);
                info.put("delayDays", days);
                info.put("description", String.format(ResManager.loadKDString("已延期%1$s天", "MftOrderDetailImpl_36", "mmc-pom-mservice", new Object[]{}), days));
            } else {
                info.put("description", "");
            }
        } else if (ResManager.loadKDString("按期完工", "MftOrderDetailImpl_12", "mmc-pom-mservice", new Object[]{}).equals(displayStatus)
                || ResManager.loadKDString("完工延期", "MftOrderDetailImpl_15", "mmc-pom-mservice", new Object[]{}).equals(displayStatus)) {
            // 已完工：计划完工、实际完工、延期X天/准时完工
            info.put("plannedFinish", formatDate(planEndDate));
            info.put("actualFinish", formatDate(actualEndDate));
            if (statusInfo.isDelayed && actualEndDate != null && planEndDate != null) {
                // daysBetween truncates both dates. A finish later on the planned day is still
                // flagged as delayed by evaluateOrderStatus, but it counts 0 days here.
                long delayDays = daysBetween(planEndDate, actualEndDate);
                info.put("description", String.format(ResManager.loadKDString("延期完工%1$s天", "MftOrderDetailImpl_27", "mmc-pom-mservice", new Object[]{}), delayDays));
            } else {
                info.put("description", ResManager.loadKDString("准时完工", "MftOrderDetailImpl_28", "mmc-pom-mservice", new Object[]{}));
            }
        } else if (ResManager.loadKDString("未开工", "MftOrderDetailImpl_3", "mmc-pom-mservice", new Object[]{}).equals(displayStatus)) {
            // 未开工：计划开工、计划完工、计划X开工/延期开工X天
            info.put("plannedStart", formatDate(planStartDate));
            info.put("plannedFinish", formatDate(planEndDate));
            // This branch handles the 未开工 label, which also covers unknown task statuses. For
            // those, a planned start on an earlier day still produces a 延期开工 description. A
            // planned start at or after today shows 计划…开工, with month and day written without
            // leading zeros.
            if (planStartDate != null && today.after(planStartDate)) {
                long startDelayDays = daysBetween(planStartDate, today);
                info.put("startDelayDays", startDelayDays);
                info.put("description", String.format(ResManager.loadKDString("延期开工%1$s天", "MftOrderDetailImpl_29", "mmc-pom-mservice", new Object[]{}), startDelayDays));
            } else if (planStartDate != null) {
                SimpleDateFormat fmt = new SimpleDateFormat("M/d");
                info.put("description", String.format(ResManager.loadKDString("计划%1$s开工", "MftOrderDetailImpl_30", "mmc-pom-mservice", new Object[]{}), fmt.format(planStartDate)));
            } else {
                info.put("description", "");
            }
        } else if (ResManager.loadKDString("开工延期", "MftOrderDetailImpl_14", "mmc-pom-mservice", new Object[]{}).equals(displayStatus)) {
            // 开工延期：计划开工、计划完工、延期开工X天
            info.put("plannedStart", formatDate(planStartDate));
            info.put("plannedFinish", formatDate(planEndDate));
            if (planStartDate != null) {
                // For 开工延期 the planned start is already known to be on an earlier day, so the date
                // comparison is not repeated here.
                long startDelayDays = daysBetween(planStartDate, today);
                info.put("startDelayDays", startDelayDays);
                info.put("description", String.format(ResManager.loadKDString("延期开工%1$s天", "MftOrderDetailImpl_29", "mmc-pom-mservice", new Object[]{}), startDelayDays));
            } else {
                info.put("description", "");
            }
        } else {
            // Any label not listed above produces only the label and an empty description.
            info.put("description", "");
        }

        return info;
    }

    // ==================== 工序相关方法 ====================

    /**
     * 从工序列表中获取当前工序名称
     *
     * <p>
     * 取所有状态为"开工"(E)的工序的描述，用顿号连接
     * </p>
     *
     * @param processes 工序列表
     * @return 当前工序名称（多个用顿号连接），无开工工序时返回"全部完工"或"未开工"
     */
    private String getCurrentProcessName(List<Map<String, Object>> processes) {
        // Names come from processDesc, not from the operation name. Every process with status E
        // whose description is not empty is collected, in routing order, and joined with the
        // Chinese enumeration comma.
        List<String> startedNames = new ArrayList<>();
        // 存在未开工（创建、计划、计划确认、下达、计划下达）或无状态的工序时不视为全部完工
        boolean hasNotStarted = false;
        for (Map<String, Object> process : processes) {
            String status = (String) process.get("processStatus");
            if (PROCESS_STATUS_STARTED.equals(status)) {
                String name = (String) process.get("processDesc");
                if (name != null && !name.isEmpty()) {
                    startedNames.add(name);
                }
            }
            // A process not yet started (A, B, C, D or G) or without a status blocks the 全部完工
            // result.
            if (PROCESS_STATUS_CREATED.equals(status) || PROCESS_STATUS_PLANNED.equals(status)
                    || PROCESS_STATUS_PLAN_CONFIRMED.equals(status) || PROCESS_STATUS_RELEASED.equals(status)
                    || PROCESS_STATUS_PLAN_ORDERED.equals(status) || status == null) {
                hasNotStarted = true;
            }
        }

        if (!startedNames.isEmpty()) {
            return String.join("、", startedNames);
        }

        // An empty process list always reports 未开工. So does a list with no started process in
        // which some process is not yet started or has no status.
        if (!processes.isEmpty() && !hasNotStarted) {
            return ResManager.loadKDString("全部完工", "MftOrderDetailImpl_31", "mmc-pom-mservice", new Object[]{});
        }

        return ResManager.loadKDString("未开工", "MftOrderDetailImpl_3", "mmc-pom-mservice", new Object[]{});
    }

    // ==================== 时间线与进度 ====================

    /**
     * 构建生产时间线
     *
     * @param planStartTime 计划开工时间
     * @param planEndTime 计划完工时间
     * @param actualStartTime 实际开工时间
     * @param actualEndTime 实际完工时间
     * @param statusInfo 工单状态信息
     * @param today 今日日期
     * @return 时间线Map（含开工/完工延期及描述文字）
     */
    private Map<String, Object> buildTimeline(Date planStartTime, Date planEndTime,
            Date actualStartTime, Date actualEndTime, OrderStatusInfo statusInfo, Date today) {
        Map<String, Object> timeline = new LinkedHashMap<>();

        // The four date fields are yyyy-MM-dd strings, or null when the date is missing.
        timeline.put("plannedStart", formatDate(planStartTime));
        timeline.put("actualStart", formatDate(actualStartTime));
        timeline.put("plannedFinish", formatDate(planEndTime));
        timeline.put("actualFinish", formatDate(actualEndTime));

        // 开工延期分析
        // 有实际开工数据：使用实际开工与计划开工的差值
        // 无实际开工数据：使用今日与计划开工的差值（开工延期状态）
        int startDelayDays = 0;
        String startDelayLabel;
        // An actual start earlier than or equal to the plan counts as on time with 0 days. An
        // actual start with a later timestamp counts whole days between the truncated dates, which
        // can also be 0 for the same day.
        if (actualStartTime != null && planStartTime != null && actualStartTime.after(planStartTime)) {
            // 有实际开工时间 → 实际开工 vs 计划开工
            startDelayDays = (int) daysBetween(planStartTime, actualStartTime);
            startDelayLabel = String.format(ResManager.loadKDString("延期开工%1$s天", "MftOrderDetailImpl_29", "mmc-pom-mservice", new Object[]{}), startDelayDays);
        } else if (actualStartTime == null && planStartTime != null && today.after(planStartTime)) {
            // 无实际开工时间 + 已过计划开工 → 使用 today vs planStartTime
            startDelayDays = (int) daysBetween(planStartTime, today);
            // With no actual start, a planned start on an earlier day than today counts the days
            // up to today. For example, a plan at day 5 and today at day 8 give 3.
            startDelayLabel = String.format(ResManager.loadKDString("延期开工%1$s天", "MftOrderDetailImpl_29", "mmc-pom-mservice", new Object[]{}), startDelayDays);
        } else {
            startDelayLabel = ResManager.loadKDString("准时开工", "MftOrderDetailImpl_32", "mmc-pom-mservice", new Object[]{});
        }
        timeline.put("startDelayDays", startDelayDays);
        timeline.put("startDelayLabel", startDelayLabel);

        // 完工延期分析
        // 已完工：实际完工 > 计划完工 → 延期
        // 未完工：比较今日 vs 计划完工
        int finishDelayDays = 0;
        String finishDelayLabel;
        // Finished statuses measure the actual finish against the planned finish. All other
        // statuses, including not-started ones, measure today against the planned finish, labeled
        // 延期N天 or 未到期.
        if (ResManager.loadKDString("按期完工", "MftOrderDetailImpl_12", "mmc-pom-mservice", new Object[]{}).equals(statusInfo.displayStatus)
                || ResManager.loadKDString("完工延期", "MftOrderDetailImpl_15", "mmc-pom-mservice", new Object[]{}).equals(statusInfo.displayStatus)) {
            // 已完工：用实际完工 vs 计划完工
            if (actualEndTime != null && planEndTime != null && actualEndTime.after(planEndTime)) {
                finishDelayDays = (int) daysBetween(planEndTime, actualEndTime);
                finishDelayLabel = String.format(ResManager.loadKDString("延期完工%1$s天", "MftOrderDetailImpl_27", "mmc-pom-mservice", new Object[]{}), finishDelayDays);
            } else {
                finishDelayLabel = ResManager.loadKDString("准时完工", "MftOrderDetailImpl_28", "mmc-pom-mservice", new Object[]{});
            }
        } else if (planEndTime != null && today.after(planEndTime)) {
            // 未完工且已过计划完工：比较今日 vs 计划完工
            finishDelayDays = (int) daysBetween(planEndTime, today);
            finishDelayLabel = String.format(ResManager.loadKDString("延期%1$s天", "MftOrderDetailImpl_33", "mmc-pom-mservice", new Object[]{}), finishDelayDays);
        } else {
            // 未到计划完工/未设置计划完工时间
            finishDelayLabel = ResManager.loadKDString("未到期", "MftOrderDetailImpl_34", "mmc-pom-mservice", new Object[]{});
        }
        // finishDelayDays is the value that buildEntryResult exposes as delayDays, and that query
        // copies to the root.
        timeline.put("finishDelayDays", finishDelayDays);
        timeline.put("finishDelayLabel", finishDelayLabel);

        return timeline;
    }

    // ==================== 工序详情构建 ====================

    /**
     * 构建工序详情列表
     *
     * <p>
     * 工序状态判定逻辑（综合实际时间、计划时间、工序状态三维度）：
     * 1. 已完工 (F)：
     * - 有实际完工时间 + actualEnd > planEnd → 完工延期 (delayed)
     * - 无实际完工时间 + today > planEnd → 完工延期 (delayed)
     * - 其他 → 正常完工 (completed)
     * 2. 已开工 (E)：
     * - 有实际开工时间 + actualStart > planStart → 开工延期 (delayed)
     * - 无实际开工时间 + today > planStart → 开工延期 (delayed)
     * - 其他 → 正常开工 (current)
     * 3. 未开工 (A/B/C/D/G)：开工延期规则同上 (delayed)，否则 创建/计划/计划确认/下达/计划下单 (pending)
     * 4. 其他状态 → 下达 (pending)
     * </p>
     *
     * @param processes 工序列表（按seq升序）
     * @param today 今日日期（用于判断未完工工序的延期）
     * @return 工序详情列表
     */
    private List<Map<String, Object>> buildProcessDetails(List<Map<String, Object>> processes, Date today) {
        // One detail map is produced per process, in the same order as the input, so the sequence
        // set by queryProcessesByOrderIds carries through to the response.
        List<Map<String, Object>> details = new ArrayList<>(processes.size());

        for (Map<String, Object> process : processes) {
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("seqNo", process.get("processNo"));
            detail.put("name", process.get("processDesc"));
            detail.put("workCenter", process.get("workCenterName"));
            detail.put("plannedQty", fmtQty((BigDecimal) process.get("plannedQty")));
            detail.put("completedQty", fmtQty((BigDecimal) process.get("completedQty")));

            String processStatus = (String) process.get("processStatus");
            Date planStart = (Date) process.get("planStartDate");
            Date planEnd = (Date) process.get("planEndDate");
            Date actualStart = (Date) process.get("actualStartDate");
            Date actualEnd = (Date) process.get("actualEndDate");

            // 工序状态映射：按工序状态码判定（综合实际时间+计划时间+今日三维度）
            // 状态码：A创建 B计划 C计划确认 D下达 E开工 F完工 G计划下单
            String status;
            String statusLabel;
            // 未开工类状态：下达(D)/计划(B)/创建(A)/计划确认(C)/计划下单(G)
            boolean isNotStartedStatus = PROCESS_STATUS_CREATED.equals(processStatus)
                    || PROCESS_STATUS_PLANNED.equals(processStatus)
                    || PROCESS_STATUS_PLAN_CONFIRMED.equals(processStatus)
                    || PROCESS_STATUS_RELEASED.equals(processStatus)
                    || PROCESS_STATUS_PLAN_ORDERED.equals(processStatus);
            boolean isStarted = PROCESS_STATUS_STARTED.equals(processStatus);
            boolean isFinished = PROCESS_STATUS_FINISHED.equals(processStatus);

            // A finished process without an actual end is judged against today. A process marked
            // finished but lacking its completion time after its plan end is therefore labeled
            // 完工延期.
            if (isFinished) {
                // ===== 已完工工序：判断是否完工延期 =====
                //   有实际完工：actualEnd > planEnd → 延期
                //   无实际完工：today > planEnd → 延期（状态滞后）
                //   其他：准时
                boolean delayedFinish = false;
                if (actualEnd != null && planEnd != null) {
                    delayedFinish = actualEnd.after(planEnd);
                } else if (actualEnd == null && planEnd != null) {
                    delayedFinish = today.after(planEnd);
                }
                if (delayedFinish) {
                    status = "delayed";
                    statusLabel = ResManager.loadKDString("完工延期", "MftOrderDetailImpl_47", "mmc-pom-mservice", new Object[]{});
                } else {
                    status = "completed";
                    statusLabel = ResManager.loadKDString("正常完工", "MftOrderDetailImpl_48", "mmc-pom-mservice", new Object[]{});
                }
            } else if (isStarted || isNotStartedStatus || PROCESS_STATUS_PLAN_ORDERED.equals(processStatus)) {
                // ===== 开工/未开工状态：判断是否开工延期 =====
                //   有实际开工：actualStart > planStart → 延期
                //   无实际开工：today > planStart → 延期（状态滞后）
                //   未延期：开工返回current，未开工按各状态返回pending
                boolean startDelayed = false;
                // Started and not-started processes share the start-delay test. A process with an
                // actual start after its plan, or a process with no actual start whose planned
                // start is before today's midnight, is labeled 开工延期 with status delayed.
                if (actualStart != null && planStart != null) {
                    startDelayed = actualStart.after(planStart);
                } else if (actualStart == null && planStart != null) {
                    startDelayed = today.after(planStart);
                }
                // Without a start delay, status E maps to current and each not-started code keeps
                // its own label. The final else covers G.
                if (startDelayed) {
                    status = "delayed";
                    statusLabel = ResManager.loadKDString("开工延期", "MftOrderDetailImpl_49", "mmc-pom-mservice", new Object[]{});
                } else if (isStarted) {
                    status = "current";
                    statusLabel = ResManager.loadKDString("正常开工", "MftOrderDetailImpl_50", "mmc-pom-mservice", new Object[]{});
                } else if (PROCESS_STATUS_CREATED.equals(processStatus)) {
                    status = "pending";
                    statusLabel = ResManager.loadKDString("创建", "MftOrderDetailImpl_51", "mmc-pom-mservice", new Object[]{});
                } else if (PROCESS_STATUS_PLANNED.equals(processStatus)) {
                    status = "pending";
                    statusLabel = ResManager.loadKDString("计划", "MftOrderDetailImpl_52", "mmc-pom-mservice", new Object[]{});
                } else if (PROCESS_STATUS_PLAN_CONFIRMED.equals(processStatus)) {
                    status = "pending";
                    statusLabel = ResManager.loadKDString("计划确认", "MftOrderDetailImpl_53", "mmc-pom-mservice", new Object[]{});
                } else if (PROCESS_STATUS_RELEASED.equals(processStatus)) {
                    status = "pending";
                    statusLabel = ResManager.loadKDString("下达", "MftOrderDetailImpl_5", "mmc-pom-mservice", new Object[]{});
                } else {
                    status = "pending";
                    statusLabel = ResManager.loadKDString("计划下单", "MftOrderDetailImpl_54", "mmc-pom-mservice", new Object[]{});
                }
            } else {
                // Unknown or null status codes are shown as pending with the 下达 label.
                status = "pending";
                statusLabel = ResManager.loadKDString("下达", "MftOrderDetailImpl_5", "mmc-pom-mservice", new Object[]{});
            }

            detail.put("status", status);
            detail.put("statusLabel", statusLabel);
            detail.put("plannedStart", formatDate(planStart));
            detail.put("plannedFinish", formatDate(planEnd));
            detail.put("actualStart", formatDate(actualStart));
            detail.put("actualFinish", formatDate(actualEnd));

            // 工序级延期天数 = 完工/当前日期 - 计划完工日期（正数）
            int delayDays = 0;
            // delayDays measures finish lateness only. A finished process uses actual minus
            // planned finish. Any unfinished process uses today minus planned finish once the plan
            // end is before today. A finished process without an actual end gets 0 here.
            if (PROCESS_STATUS_FINISHED.equals(processStatus) && actualEnd != null && planEnd != null) {
                if (actualEnd.after(planEnd)) {
                    delayDays = (int) daysBetween(planEnd, actualEnd);
                }
            } else if (!PROCESS_STATUS_FINISHED.equals(processStatus) && planEnd != null) {
                // 未完工工序：今日 - 计划完工日期（已过期部分）
                Date endRef = planEnd.before(today) ? today : null;
                if (endRef != null) {
                    delayDays = (int) daysBetween(planEnd, endRef);
                }
            }
            detail.put("delayDays", delayDays);
            String delayColor = COLOR_GREEN;
            // The colors grade the day count: 0 gives green, 1 to 4 give orange, and 5 or more
            // give red. For example, 3 days give orange.
            if (delayDays >= 5) {
                delayColor = COLOR_RED;
            } else if (delayDays >= 1) {
                delayColor = "orange";
            }
            detail.put("delayColor", delayColor);

            details.add(detail);
        }

        return details;
    }

    // ==================== 工具方法 ====================

    /**
     * 获取今日日期（零点）
     *
     * @return 今日日期对象
     */
    private Date getTodayDate() {
        // The calendar uses the JVM default time zone. Truncating to midnight makes every
        // comparison with today day-based, and computing it once per query keeps all entries
        // consistent.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 计算两个日期之间的天数（两日期均按零点截断，时分秒不计入）
     *
     * <p>注：规则为 |date2 - date1| / 86400000，向下取整。</p>
     *
     * @param date1 日期1（基准）
     * @param date2 日期2
     * @return 天数差（绝对值），任一日期为空时返回0
     */
    private long daysBetween(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return 0;
        }
        // Both dates are truncated to midnight before subtracting, and the absolute difference is
        // divided by a whole day. Argument order does not change the result, and a negative value
        // is never returned. Example: day 3 at 18:00 and day 5 at 06:00 give 2.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        cal2.set(Calendar.HOUR_OF_DAY, 0);
        cal2.set(Calendar.MINUTE, 0);
        cal2.set(Calendar.SECOND, 0);
        cal2.set(Calendar.MILLISECOND, 0);

        long diffMillis = Math.abs(cal2.getTimeInMillis() - cal1.getTimeInMillis());
        return diffMillis / (24L * 60 * 60 * 1000);
    }

    /**
     * 格式化日期为yyyy-MM-dd格式
     *
     * @param date 日期对象
     * @return 格式化后的日期字符串，为空时返回null
     */
    private String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is built on every call, because that class keeps mutable state
        // and is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return sdf.format(date);
    }

    /**
     * 从参数Map中安全获取字符串值
     *
     * @param params 参数Map
     * @param key 参数键名
     * @return 参数值（字符串类型），不存在或为null时返回null
     */
    private String getStringParam(Map<String, Object> params, String key) {
        // A missing key and a null value both give null. Any other value is converted with
        // toString, so a numeric order number becomes its decimal text.
        if (params != null && params.containsKey(key)) {
            Object val = params.get(key);
            return val != null ? val.toString() : null;
        }
        return null;
    }

    /**
     * 计算百分比率
     *
     * @param value 数值（分子）
     * @param base 基数（分母）
     * @return 百分比数值（保留两位小数），基数为空或零时返回null
     */
    private BigDecimal calcRate(BigDecimal value, BigDecimal base) {
        // A zero or missing base gives null, which callers turn into 0.0. A null value with a
        // valid base gives zero. The result is a percentage with two decimals, rounded half-up: 1
        // of 3 gives 33.33.
        if (base == null || base.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value.multiply(BigDecimal.valueOf(100)).divide(base, 2, RoundingMode.HALF_UP);
    }

    /**
     * 空值返回默认值
     *
     * @param val 待判断的值
     * @param fallback 默认值
     * @return 原值（非空）或默认值
     */
    private String nvl(String val, String fallback) {
        // Empty strings are treated like null, so an empty value also takes the fallback.
        return (val != null && !val.isEmpty()) ? val : fallback;
    }

    /**
     * 格式化数量为去除尾部零的纯文本形式
     *
     * @param qty 数量
     * @return 格式化后的数量字符串
     */
    private static String fmtQty(BigDecimal qty) {
        // stripTrailingZeros alone can produce exponent notation, for example 1E+2 for 100.
        // toPlainString turns that back into "100", and 12.500 becomes "12.5".
        if (qty == null) {
            return "0";
        }
        return qty.stripTrailingZeros().toPlainString();
    }

    /**
     * 将Long集合转换为String集合（用于数据库IN查询）
     *
     * @param longSet Long集合
     * @return String集合
     */
    private Set<String> toStringSet(Set<Long> longSet) {
        // The set keeps no order. It only supplies the values of an IN filter.
        Set<String> strSet = new HashSet<>(longSet.size());
        for (Long val : longSet) {
            strSet.add(String.valueOf(val));
        }
        return strSet;
    }

    /**
     * 累加BigDecimal到指定key
     *
     * @param map 目标Map
     * @param key 键名
     * @param delta 增量数值
     */
    private void addBigDecimal(Map<String, BigDecimal> map, String key, BigDecimal delta) {
        if (delta == null) {
            return;
        }
        // merge stores delta when the key is absent and otherwise replaces the value with the sum.
        // A null delta returns early and leaves the map unchanged.
        map.merge(key, delta, BigDecimal::add);
    }
}
