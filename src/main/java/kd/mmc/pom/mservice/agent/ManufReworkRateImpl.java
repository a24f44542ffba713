/*
 * Serves rework-rate report data for production in two forms: queryPaged returns one sorted page
 * of grouped rows with a total, and queryChartAggregation returns every group for a chart. Both
 * read the same request map (date range, calcMode, groupDimensions and optional id lists), stop
 * early on blank dates or on a filter passed as an empty list, and then follow one of two paths.
 * The by-order path reads production order entries from pom_mftorder, and the by-process path
 * reads operation entries from sfc_manftech through queryProcessTechDirect. Rows are folded in
 * memory into LinkedHashMap groups keyed by buildDynamicGroupKey, with quantities summed and
 * on-time counters raised per entry. computeRates must run last, because it reads the temporary
 * _onTime and _totalEntry counters, turns them into percentage strings and removes them; nothing
 * is shared between calls, as every map and cache is local to one call.
 */
package kd.mmc.pom.mservice.agent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.mmc.pom.mservice.api.agent.IManufReworkRateService;

/**
 * 返工返修率 · 数据查询服务端实现
 */
public class ManufReworkRateImpl implements IManufReworkRateService {

    private static final Log logger = LogFactory.getLog(ManufReworkRateImpl.class);

    // ============ 实体编号 ============
    private static final String ENTITY_MFT_ORDER = "pom_mftorder";           // 生产订单
    private static final String ENTITY_COMPLETED_IN = "pom_mftstock";        // 完工入库单
    private static final String ENTITY_MFT_REPORT = "sfc_processreportbill"; // 工序汇报单
    private static final String ENTITY_ORDER_REPORT = "pom_mftorderreport";  // 生产订单报工单
    private static final String ENTITY_MFT_TECH = "sfc_manftech";            // 生产任务单

    // ============ 生产订单字段 ============
    private static final String ENTRY_MFT_ORDER = "treeentryentity";
    /**
     * Alias that queryMftOrders gives treeentryentity.id, so each row can be read back by the
     * plain key entryid and matched against report quantities keyed by entry id.
     */
    private static final String FIELD_ORDER_ENTRY_ID_ALIAS = "entryid";   // 分录行ID别名
    private static final String ENTRY_REPORT = "sumentry";        // 报工分录
    private static final String ENTRY_TECH = "oprentryentity";    // 生产任务单工序分录
    private static final String FIELD_ORDER_ID = "id";
    private static final String FIELD_ORDER_ORG = "org";
    private static final String FIELD_ORDER_STATUS = "billstatus";
    private static final String FIELD_ORDER_BILLDATE = "billdate";
    /**
     * The date range in every order query is applied to this entry-level plan end time rather than
     * to the bill date, so rows are selected by when each entry is planned to finish.
     */
    private static final String FIELD_ORDER_PLANENDTIME = "treeentryentity.planendtime";
    private static final String FIELD_ORDER_ENTRY_PID = "treeentryentity.pid";
    private static final String FIELD_ORDER_ENTRY_MASTERID = "treeentryentity.materielmasterid";
    private static final String FIELD_ORDER_ENTRY_MATERIALID = "treeentryentity.materielmasterid.material";
    // === 部门 & 工作中心 ===
    private static final String FIELD_ORDER_ENTRY_PRODUCEDEPT = "treeentryentity.producedept";
    /**
     * Entry-level work center; the workCenterId filter and the workCenter grouping dimension both
     * work on this reference's id.
     */
    private static final String FIELD_ORDER_ENTRY_WC = "treeentryentity.workcenter";
    // === 分录数量 ===
    private static final String FIELD_ORDER_ENTRY_BASEQTY = "treeentryentity.baseqty";          // 基本数量(作计划数量)
    private static final String FIELD_ORDER_ENTRY_QUAINWAQTY = "treeentryentity.quainwaqty";   // 作已完工数量
    private static final String FIELD_ORDER_ENTRY_QUALIFIEDQTY = "treeentryentity.qualifiedqty";// 合格数量
    private static final String FIELD_ORDER_ENTRY_SCRAPQTY = "treeentryentity.scrapqty";        // 报废数量
    private static final String FIELD_ORDER_ENTRY_REWORKQTY = "treeentryentity.reworkqty";      // 返工数量
    private static final String FIELD_ORDER_ENTRY_REPAIRQTY = "treeentryentity.repairqty";      // 返修数量

    // ============ 完工入库单字段 ============
    private static final String FIELD_STOCK_ORDERID = "orderid";  // 关联订单ID
    private static final String FIELD_STOCK_BASEQTY = "baseqty";
    private static final String FIELD_STOCK_STATUS = "billstatus";

    // ============ 报工单字段 ============
    private static final String FIELD_REPORT_STATUS = "billstatus";
    private static final String FIELD_REPORT_ENTRY_MANUID = "sumentry.manufactureid";       // 生产订单ID
    private static final String FIELD_REPORT_ENTRY_QUALIFY = "sumentry.qualifybaseqty";     // 合格基本数量
    private static final String FIELD_REPORT_ENTRY_REWORK = "sumentry.checkreworkbaseqty";  // 返工基本数量
    private static final String FIELD_REPORT_ENTRY_REPAIR = "sumentry.repairbaseqty";       // 返修基本数量
    private static final String FIELD_REPORT_ENTRY_JUNK = "sumentry.junkbaseqty";           // 报废基本数量

    // ============ 生产订单报工单字段 ============
    private static final String FIELD_ORDER_RPT_ENTRY_MFTENTRYID = "sumentry.mftentryid";     // 订单分录ID（报工单关联键）
    private static final String FIELD_ORDER_RPT_ENTRY_QUALIFY = "sumentry.qualifybsqty";     // 合格基本数量
    private static final String FIELD_ORDER_RPT_ENTRY_SCRAPPED = "sumentry.scrappedbsqty";  // 报废基本数量
    private static final String FIELD_ORDER_RPT_ENTRY_REWORK = "sumentry.reworkbsqty";      // 返工基本数量
    private static final String FIELD_ORDER_RPT_ENTRY_REPAIR = "sumentry.repairbsqty";      // 返修基本数量

    // ============ 生产任务单字段（工序维度） ============
    private static final String FIELD_TECH_ORDERID = "manufactureorderid";
    private static final String FIELD_TECH_STATUS = "billstatus";
    private static final String FIELD_TECH_ORG = "org";                                 // 组织
    private static final String FIELD_TECH_PLANFINISHTIME = "planfinishtime";           // 计划完工时间
    /**
     * Header-level workshop of the task; queryProcessTechDirect applies the deptId filter to this
     * field, while the workshopId filter goes to the operation entry workshop.
     */
    private static final String FIELD_TECH_PRODUCTIONWORKSHOP = "productionworkshop";   // 生产车间
    private static final String FIELD_TECH_ENTRY_WC = "oprentryentity.oprworkcenter";   // 工序分录-工作中心
    private static final String FIELD_TECH_ENTRY_WORKSHOP = "oprentryentity.oprworkshop"; // 工序分录-作业车间
    private static final String FIELD_TECH_ENTRY_PLANQTY = "oprentryentity.oprqty";                           // 工序计划数量
    private static final String FIELD_TECH_ENTRY_QUALIFY = "oprentryentity.oprtotalqualifiedbaseqty";         // 工序总合格基本数量
    private static final String FIELD_TECH_ENTRY_JUNK = "oprentryentity.oprtotaljunkbaseqty";                 // 工序总报废基本数量
    private static final String FIELD_TECH_ENTRY_REWORK = "oprentryentity.oprtotalreworkbaseqty";             // 工序总返工基本数量
    private static final String FIELD_TECH_ENTRY_REPAIR = "oprentryentity.oprrepairedbaseqty";               // 工序总已修复基本数量
    private static final String FIELD_TECH_ENTRY_OPRDESC = "oprentryentity.oprdescription";                  // 工序描述

    /**
     * Returns one page of grouped rows as a map with data, total, pageNo and pageSize, where total
     * counts groups rather than entries; any early exit or exception yields the same empty shape
     * with pageNo 1 and pageSize 20. params must not be null, since its keys are read directly
     * further down.
     */
    @Override
    public Map<String, Object> queryPaged(Map<String, Object> params) {
        // Dates arrive as yyyy-MM-dd strings; id filters may be lists of numbers or numeric
        // strings, and getLongSetParam turns a missing key, a non-list value or a list with no
        // usable ids into null.
        String startDate = getStringParam(params, "dateFrom");
        String endDate = getStringParam(params, "dateTo");
        String calcMode = getStringParam(params, "calcMode");
        List<String> rawGroupDimensions = getListParam(params, "groupDimensions");
        Set<Long> orgIds = getLongSetParam(params, "orgId");
        Set<Long> workCenterIds = getLongSetParam(params, "workCenterId");
        Set<Long> deptIds = getLongSetParam(params, "deptId");
        Set<Long> workshopIds = getLongSetParam(params, "workshopId");

        // 未传分组维度时按计算方式取默认维度
        final List<String> groupDimensions;
        // A non-empty groupDimensions list from the caller is used as given; defaults apply only
        // when it is missing or empty, and the by-order defaults are taken only when calcMode
        // equals byOrder ignoring case.
        if (rawGroupDimensions != null && !rawGroupDimensions.isEmpty()) {
            groupDimensions = rawGroupDimensions;
        } else if ("byOrder".equalsIgnoreCase(calcMode)) {
            groupDimensions = new ArrayList<>(Arrays.asList("org", "department", "productCode"));
        } else {
            groupDimensions = new ArrayList<>(Arrays.asList("org", "workshop", "processDesc"));
        }

        // pageNo and pageSize must be numeric types when present; these casts run before the try
        // block, so a value of another type propagates out as a ClassCastException instead of
        // producing an empty page.
        Integer pageNo = params.get("pageNo") != null
                ? ((Number) params.get("pageNo")).intValue() : null;
        Integer pageSize = params.get("pageSize") != null
                ? ((Number) params.get("pageSize")).intValue() : null;

        // Both ends of the range are required; a null, empty or all-space date returns an empty
        // page with total 0 before any query runs.
        if (startDate == null || startDate.trim().isEmpty()
                || endDate == null || endDate.trim().isEmpty()) {
            return buildPagedEmptyResult(0);
        }

        // 筛选项显式传了但集合为空 → 明确表示"没有匹配项"，直接返回空结果，避免后续 IN 被跳过返回全量
        if (isFilterExplicitlyEmpty(params, "orgId", orgIds)) return buildPagedEmptyResult(0);
        if (isFilterExplicitlyEmpty(params, "workCenterId", workCenterIds)) return buildPagedEmptyResult(0);
        if (isFilterExplicitlyEmpty(params, "deptId", deptIds)) return buildPagedEmptyResult(0);
        if (isFilterExplicitlyEmpty(params, "workshopId", workshopIds)) return buildPagedEmptyResult(0);

        try {
            // parseDate gives midnight of the start day and parseDateEnd gives 23:59:59 of the end
            // day, so a range whose two dates are equal still covers that whole day; either
            // returns null on a bad format.
            Date start = parseDate(startDate.trim());
            Date end = parseDateEnd(endDate.trim());

            // A start after the end, or a date that failed to parse, is treated as no data rather
            // than as an error.
            if (start == null || end == null || start.after(end)) {
                return buildPagedEmptyResult(0);
            }

            // Only calcMode byProcess (any case) selects the operation path; null, blank or any
            // other value selects the order path.
            boolean isByOrder = !"byProcess".equalsIgnoreCase(calcMode);  // 按订单(默认) vs 按工序
            // A missing, zero or negative page number falls back to 1 and the same cases for the
            // page size fall back to 20, matching the defaults buildPagedEmptyResult reports.
            int pn = (pageNo != null && pageNo > 0) ? pageNo : 1;
            int ps = (pageSize != null && pageSize > 0) ? pageSize : 20;

            // ---- 公共分组容器（两种计算方式均用 groupKey 聚合） ----
            Map<String, Map<String, Object>> groupMap = new LinkedHashMap<String, Map<String, Object>>(128);
            Map<String, Set<Long>> groupOrderIdSets = new LinkedHashMap<String, Set<Long>>(128);
            // 订单级缓存（仅 byOrder 填充）
            Map<Long, String> orderMatIdMap = new HashMap<Long, String>(64);
            Map<Long, String> orderMatNumberMap = new HashMap<Long, String>(64);
            Map<Long, String> orderMatNameMap = new HashMap<Long, String>(64);
            Map<Long, BigDecimal> orderPlanQtyMap = new HashMap<Long, BigDecimal>(64);
            List<Long> orderIdList = new ArrayList<Long>(64);
            Map<Long, BigDecimal> completedQtyMap = null;

            if (isByOrder) {
                // ============ 按订单: 单次查询(status=C+日期+分录明细) → 内存聚合 ============
                QFilter orderFilter = new QFilter(FIELD_ORDER_STATUS, "=", "C")
                        .and(FIELD_ORDER_PLANENDTIME, ">=", start)
                        .and(FIELD_ORDER_PLANENDTIME, "<=", end);
                // Each filter is added only when its set is non-null and non-empty; an explicitly
                // empty filter never gets here because the checks above already returned.
                if (orgIds != null && !orgIds.isEmpty()) {
                    orderFilter = orderFilter.and(FIELD_ORDER_ORG, "in", orgIds);
                }
                // Department and work center filters apply to entry fields, so an order is
                // narrowed to entries whose producedept and workcenter are in the given sets.
                if (deptIds != null && !deptIds.isEmpty()) {
                    orderFilter = orderFilter.and(FIELD_ORDER_ENTRY_PRODUCEDEPT, "in", deptIds);
                }
                if (workCenterIds != null && !workCenterIds.isEmpty()) {
                    orderFilter = orderFilter.and(FIELD_ORDER_ENTRY_WC, "in", workCenterIds);
                }

                // One query returns one row per order entry with header org, entry references with
                // their number and name under aliases, entry quantities, plan and actual times,
                // and the entry unit and base unit ids that later drive base-unit conversion.
                String orderSelectFields = FIELD_ORDER_ID
                        + "," + FIELD_ORDER_ORG
                        + "," + FIELD_ORDER_ORG + ".number AS orgNumber"
                        + "," + FIELD_ORDER_ORG + ".name AS orgName"
                        + "," + ENTRY_MFT_ORDER + ".id"
                        + "," + FIELD_ORDER_ENTRY_WC
                        + "," + FIELD_ORDER_ENTRY_WC + ".number AS wcNumber"
                        + "," + FIELD_ORDER_ENTRY_WC + ".name AS wcName"
                        + "," + FIELD_ORDER_ENTRY_MASTERID
                        + "," + FIELD_ORDER_ENTRY_MASTERID + ".number AS matNumber"
                        + "," + FIELD_ORDER_ENTRY_MASTERID + ".name AS matName"
                        + "," + FIELD_ORDER_ENTRY_PRODUCEDEPT
                        + "," + FIELD_ORDER_ENTRY_PRODUCEDEPT + ".number AS deptNumber"
                        + "," + FIELD_ORDER_ENTRY_PRODUCEDEPT + ".name AS deptName"
                        + "," + FIELD_ORDER_ENTRY_BASEQTY
                        + "," + FIELD_ORDER_ENTRY_QUAINWAQTY
                        + "," + FIELD_ORDER_ENTRY_QUALIFIEDQTY
                        + "," + FIELD_ORDER_ENTRY_SCRAPQTY
                        + "," + FIELD_ORDER_ENTRY_REWORKQTY
                        + "," + FIELD_ORDER_ENTRY_REPAIRQTY
                        + ",treeentryentity.planbegintime AS planStartTime"
                        + ",treeentryentity.startworktime AS actualStartTime"
                        + ",treeentryentity.endworktime AS actualEndTime"
                        + ",treeentryentity.planendtime AS planEndTime"
                        + ",treeentryentity.unit AS entryUnitId"
                        + ",treeentryentity.baseunit AS entryBaseunitId";

                List<Map<String, Object>> orderDataList = new ArrayList<Map<String, Object>>(64);
                // try-with-resources closes the DataSet even if reading a row throws, so the query
                // cursor is not left open when the outer catch turns the error into an empty page.
                try (DataSet ds = QueryServiceHelper.queryDataSet(
                        this.getClass().getName() + "-pagedOrderBase",
                        ENTITY_MFT_ORDER, orderSelectFields, orderFilter.toArray(), null)) {
                    // Each row is copied into a plain map because the DataSet cannot be walked
                    // twice; the two passes below both need the full entry list.
                    for (Row row : ds) {
                        Map<String, Object> item = new HashMap<String, Object>(20);
                        item.put("orderId", row.getLong(FIELD_ORDER_ID));
                        item.put("orgId", row.getString(FIELD_ORDER_ORG));
                        item.put("orgNumber", row.getString("orgNumber"));
                        item.put("orgName", row.getString("orgName"));
                        item.put("entryId", row.getLong(ENTRY_MFT_ORDER + ".id"));
                        item.put("wcId", row.getString(FIELD_ORDER_ENTRY_WC));
                        item.put("wcNumber", row.getString("wcNumber"));
                        item.put("wcName", row.getString("wcName"));
                        item.put("matId", row.getString(FIELD_ORDER_ENTRY_MASTERID));
                        item.put("matLongId", row.getLong(FIELD_ORDER_ENTRY_MASTERID));
                        item.put("matNumber", row.getString("matNumber"));
                        item.put("matName", row.getString("matName"));
                        item.put("deptId", row.getString(FIELD_ORDER_ENTRY_PRODUCEDEPT));
                        item.put("deptNumber", row.getString("deptNumber"));
                        item.put("deptName", row.getString("deptName"));
                        item.put("baseQty", row.getBigDecimal(FIELD_ORDER_ENTRY_BASEQTY));
                        item.put("quainwaQty", row.getBigDecimal(FIELD_ORDER_ENTRY_QUAINWAQTY));
                        item.put("qualifiedQty", row.getBigDecimal(FIELD_ORDER_ENTRY_QUALIFIEDQTY));
                        item.put("scrapQty", row.getBigDecimal(FIELD_ORDER_ENTRY_SCRAPQTY));
                        item.put("reworkQty", row.getBigDecimal(FIELD_ORDER_ENTRY_REWORKQTY));
                        item.put("repairQty", row.getBigDecimal(FIELD_ORDER_ENTRY_REPAIRQTY));
                        item.put("planStartTime", row.getDate("planStartTime"));
                        item.put("actualStartTime", row.getDate("actualStartTime"));
                        item.put("actualEndTime", row.getDate("actualEndTime"));
                        item.put("planEndTime", row.getDate("planEndTime"));
                        item.put("entryUnitId", row.getLong("entryUnitId"));
                        item.put("entryBaseunitId", row.getLong("entryBaseunitId"));
                        orderDataList.add(item);
                    }
                }

                // No entry matched the filters, so there is nothing to group and the empty page is
                // returned directly.
                if (orderDataList.isEmpty()) {
                    return buildPagedEmptyResult(0);
                }

                // 收集订单ID及订单级物料/计划数量
                Set<Long> allOrderIds = new HashSet<Long>(orderDataList.size());
                // First pass builds per-order maps: putIfAbsent keeps the material of the first
                // entry seen for each order, while merge sums plan quantity over all entries of
                // that order, so entries of 10 and 5 give a plan of 15.
                for (Map<String, Object> od : orderDataList) {
                    Long oid = (Long) od.get("orderId");
                    if (oid == null) continue;
                    allOrderIds.add(oid);
                    orderMatIdMap.putIfAbsent(oid, (String) od.get("matId"));
                    orderMatNumberMap.putIfAbsent(oid, (String) od.get("matNumber"));
                    orderMatNameMap.putIfAbsent(oid, (String) od.get("matName"));
                    Object baseObj = od.get("baseQty");
                    BigDecimal baseQty = (baseObj instanceof BigDecimal) ? (BigDecimal) baseObj : BigDecimal.ZERO;
                    orderPlanQtyMap.merge(oid, baseQty, BigDecimal::add);
                }
                orderIdList = new ArrayList<Long>(allOrderIds);
                // completedQtyMap is created empty here and is only handed on to
                // mergeByProcessPagedResult.
                completedQtyMap = new HashMap<Long, BigDecimal>(orderIdList.size());

                // ============ 内存聚合: groupKey → group Map ============
                for (Map<String, Object> od : orderDataList) {
                    Long oid = (Long) od.get("orderId");
                    if (oid == null) continue;

                    String orgOrderId = getString(od, "orgId");
                    String wcId = getString(od, "wcId");
                    String deptId = getString(od, "deptId");
                    String matId = getString(od, "matId");

                    // A null or non-BigDecimal quantity counts as zero, so a missing value never
                    // breaks the sums.
                    Object qbObj = od.get("baseQty");
                    BigDecimal baseQty = (qbObj instanceof BigDecimal) ? (BigDecimal) qbObj : BigDecimal.ZERO;
                    Object qqObj = od.get("quainwaQty");
                    BigDecimal quainwaQty = (qqObj instanceof BigDecimal) ? (BigDecimal) qqObj : BigDecimal.ZERO;
                    // 分录单位下的数量
                    Object qlObj = od.get("qualifiedQty");
                    BigDecimal qualifiedQtyInUnit = (qlObj instanceof BigDecimal) ? (BigDecimal) qlObj : BigDecimal.ZERO;
                    Object scObj = od.get("scrapQty");
                    BigDecimal scrapQtyInUnit = (scObj instanceof BigDecimal) ? (BigDecimal) scObj : BigDecimal.ZERO;
                    Object rwObj = od.get("reworkQty");
                    BigDecimal reworkQtyInUnit = (rwObj instanceof BigDecimal) ? (BigDecimal) rwObj : BigDecimal.ZERO;
                    Object rpObj = od.get("repairQty");
                    BigDecimal repairQtyInUnit = (rpObj instanceof BigDecimal) ? (BigDecimal) rpObj : BigDecimal.ZERO;

                    Long materialId = (Long) od.get("matLongId");
                    Long unitId = (Long) od.get("entryUnitId");
                    Long baseunitId = (Long) od.get("entryBaseunitId");

                    // Department is passed in the slot that buildDynamicGroupKey reads as
                    // department in byOrder mode; unselected or blank dimensions become "*" so
                    // those entries merge into one group.
                    String groupKey = buildDynamicGroupKey(groupDimensions, "byOrder",
                            orgOrderId, wcId, deptId, matId);

                    // 获取或创建组 Map
                    Map<String, Object> group = groupMap.computeIfAbsent(groupKey, k -> {
                        Map<String, Object> m = new LinkedHashMap<String, Object>(32);
                        // 维度标识（存原始 ID）
                        m.put("org_id", orgOrderId != null ? orgOrderId : "");
                        m.put("org_number", getString(od, "orgNumber"));
                        m.put("org_name", getString(od, "orgName"));
                        m.put("wc_id", wcId != null ? wcId : "");
                        m.put("wc_number", getString(od, "wcNumber"));
                        m.put("wc_name", getString(od, "wcName"));
                        m.put("mat_id", matId != null ? matId : "");
                        m.put("mat_number", getString(od, "matNumber"));
                        m.put("mat_name", getString(od, "matName"));
                        m.put("dept_id", deptId != null ? deptId : "");
                        m.put("dept_number", getString(od, "deptNumber"));
                        m.put("dept_name", getString(od, "deptName"));
                        // Workshop fields are fixed strings here; mergeByOrderPagedResult writes
                        // blank workshop values to the output rows instead of reading these.
                        m.put("ws_id", "0");
                        m.put("ws_number", "0");
                        m.put("ws_name", "0");
                        // 量累积
                        m.put("plan_qty", BigDecimal.ZERO);
                        m.put("completed_qty", BigDecimal.ZERO);
                        m.put("wip_qty", BigDecimal.ZERO);
                        // 按分录转基本单位后的数量累加器
                        m.put("qu_u", BigDecimal.ZERO);   // qualifiedQty in base unit
                        m.put("sc_u", BigDecimal.ZERO);   // scrapQty in base unit
                        m.put("rw_u", BigDecimal.ZERO);   // reworkQty in base unit
                        m.put("rp_u", BigDecimal.ZERO);   // repairQty in base unit
                        // 及时率
                        m.put("_onTimeStartCount", 0);
                        m.put("_onTimeFinishCount", 0);
                        m.put("_totalEntryCount", 0);
                        return m;
                    });

                    // Plan and completed quantities are summed as read from the entry, with no
                    // unit conversion, unlike the four quality quantities below.
                    addGroupQty(group, "plan_qty", baseQty);
                    addGroupQty(group, "completed_qty", quainwaQty);
                    // 按分录累加在制品数量：计划数量 - 已完工数量
                    BigDecimal entryWip = nvl(baseQty).subtract(nvl(quainwaQty));
                    if (entryWip.compareTo(BigDecimal.ZERO) > 0) {
                        addGroupQty(group, "wip_qty", entryWip);
                    }
                    // 按分录自身单位转基本单位后累加，组内单位不同的分录也可相加
                    addGroupQty(group, "qu_u", convertToBaseUnit(qualifiedQtyInUnit, unitId, baseunitId, materialId));
                    addGroupQty(group, "sc_u", convertToBaseUnit(scrapQtyInUnit, unitId, baseunitId, materialId));
                    addGroupQty(group, "rw_u", convertToBaseUnit(reworkQtyInUnit, unitId, baseunitId, materialId));
                    addGroupQty(group, "rp_u", convertToBaseUnit(repairQtyInUnit, unitId, baseunitId, materialId));

                    // 及时率时间判定
                    Date psTime = (Date) od.get("planStartTime");
                    Date peTime = (Date) od.get("planEndTime");
                    Date asTime = (Date) od.get("actualStartTime");
                    Date aeTime = (Date) od.get("actualEndTime");
                    // Every entry raises the total, including entries without dates, so missing
                    // plan or actual times lower both on-time rates.
                    group.put("_totalEntryCount", ((Integer) group.get("_totalEntryCount")) + 1);
                    // An actual start equal to the plan start counts as on time, since only a
                    // start strictly after the plan fails the check.
                    if (asTime != null && psTime != null && !asTime.after(psTime)) {
                        group.put("_onTimeStartCount", ((Integer) group.get("_onTimeStartCount")) + 1);
                    }
                    // In order mode an on-time finish needs both a finish no later than planned
                    // and completed quantity at least equal to plan; an entry finished early with
                    // 90 of 100 done is not counted.
                    if (aeTime != null && peTime != null && !aeTime.after(peTime)) {
                        BigDecimal entryPlan = nvl(baseQty);
                        BigDecimal entryCompleted = nvl(quainwaQty);
                        if (entryCompleted.compareTo(entryPlan) >= 0) {
                            group.put("_onTimeFinishCount", ((Integer) group.get("_onTimeFinishCount")) + 1);
                        }
                    }
                }

                // groupMap 填充完毕后，逐组写出按基本单位累加的数量
                for (Map<String, Object> group : groupMap.values()) {
                    Object quObj = group.get("qu_u"); BigDecimal quSum = (quObj instanceof BigDecimal) ? (BigDecimal) quObj : BigDecimal.ZERO;
                    Object scObj = group.get("sc_u"); BigDecimal scSum = (scObj instanceof BigDecimal) ? (BigDecimal) scObj : BigDecimal.ZERO;
                    Object rwObj = group.get("rw_u"); BigDecimal rwSum = (rwObj instanceof BigDecimal) ? (BigDecimal) rwObj : BigDecimal.ZERO;
                    Object rpObj = group.get("rp_u"); BigDecimal rpSum = (rpObj instanceof BigDecimal) ? (BigDecimal) rpObj : BigDecimal.ZERO;
                    group.put("qualified_qty", quSum);
                    group.put("scrap_qty", scSum);
                    group.put("rework_qty", rwSum);
                    group.put("repair_qty", rpSum);
                    // 清理中间字段
                    group.remove("qu_u"); group.remove("sc_u"); group.remove("rw_u"); group.remove("rp_u");
                }

            } else {
                // ============ 按工序: 直接从 sfc_manftech 查询+过滤 → 内存聚合 ============
                List<Map<String, Object>> techDataList = queryProcessTechDirect(
                        orgIds, start, end, workCenterIds, workshopIds, deptIds);

                // No operation entry matched, so the empty page is returned before any name
                // lookups run.
                if (techDataList.isEmpty()) {
                    return buildPagedEmptyResult(0);
                }

                // 工作中心名称缓存
                Map<String, String[]> wcCacheP = new HashMap<String, String[]>(16);

                for (Map<String, Object> tech : techDataList) {
                    String orgTechId = getString(tech, "orgId");
                    String wcId = getString(tech, "wcId");
                    String wsId = getString(tech, "wsId");
                    String matId = getString(tech, "matId");
                    String oprDesc = getString(tech, "oprDesc");

                    // 工作中心: ID → {number, name}
                    String[] wcInfo = resolveBaseDataNames("mpdm_workcentre", wcId, wcCacheP);
                    String wcNumber = wcInfo[0];
                    String wcName = wcInfo[1];

                    String wsNumber = getString(tech, "wsNumber");
                    String wsName = getString(tech, "wsName");

                    // 物料: 已由 sfc_manftech 提供 matNumber/matName，直接使用
                    String matNumber = getString(tech, "matNumber");
                    String matName = getString(tech, "matName");

                    // The workshop id goes in the slot buildDynamicGroupKey reads as workshop in
                    // byProcess mode; department is never a dimension on this path.
                    String groupKey = buildDynamicGroupKey(groupDimensions, "byProcess",
                            orgTechId, wcId, wsId, matId);
                    // processDesc 维度需要把工序描述也拼入分组键
                    if (groupDimensions.contains("processDesc")) {
                        groupKey = groupKey + "_" + (oprDesc != null ? oprDesc : "");
                    }

                    // As in order mode, the first row of a group supplies the display fields; ids
                    // are stored as read, so a null work center or workshop id stays null here
                    // instead of becoming an empty string.
                    Map<String, Object> group = groupMap.computeIfAbsent(groupKey, k -> {
                        Map<String, Object> m = new LinkedHashMap<String, Object>(22);
                        // 维度标识（存原始 ID）
                        m.put("org_id", orgTechId != null ? orgTechId : "");
                        m.put("org_number", getString(tech, "orgNumber"));
                        m.put("org_name", getString(tech, "orgName"));
                        m.put("wc_id", wcId);
                        m.put("mat_id", matId);
                        m.put("wc_number", wcNumber);
                        m.put("wc_name", wcName);
                        m.put("mat_number", matNumber);
                        m.put("mat_name", matName);
                        m.put("ws_id", wsId);
                        m.put("ws_number", wsNumber);
                        m.put("ws_name", wsName);
                        m.put("opr_desc", oprDesc != null ? oprDesc : "");
                        // 聚合累加器: plan_qty ← oprentryentity.oprqty, completed_qty ← oprentryentity.oprtotalqualifiedbaseqty
                        m.put("plan_qty", BigDecimal.ZERO);
                        m.put("completed_qty", BigDecimal.ZERO);
                        m.put("wip_qty", BigDecimal.ZERO);
                        m.put("qualified_qty", BigDecimal.ZERO);
                        m.put("scrap_qty", BigDecimal.ZERO);
                        m.put("rework_qty", BigDecimal.ZERO);
                        m.put("repair_qty", BigDecimal.ZERO);
                        // 及时率计数器
                        m.put("_onTimeStartCount", 0);
                        m.put("_onTimeFinishCount", 0);
                        m.put("_totalEntryCount", 0);
                        return m;
                    });

                    // 从任务单工序分录直接取计划/合格等数量累加
                    Object entryPlanObj = tech.get("planQty");
                    BigDecimal entryPlanQty = (entryPlanObj instanceof BigDecimal) ? (BigDecimal) entryPlanObj : BigDecimal.ZERO;
                    Object entryCompObj = tech.get("qualifiedQty");
                    // Completed quantity in process mode is the total qualified quantity, so
                    // completed and qualified sums are always equal for these groups.
                    BigDecimal entryCompletedQty = (entryCompObj instanceof BigDecimal) ? (BigDecimal) entryCompObj : BigDecimal.ZERO;
                    addGroupQty(group, "plan_qty", entryPlanQty);
                    addGroupQty(group, "completed_qty", entryCompletedQty);
                    // WIP per operation entry is plan minus qualified, and only positive
                    // differences are added, as in order mode.
                    BigDecimal entryWip = entryPlanQty.subtract(entryCompletedQty);
                    if (entryWip.compareTo(BigDecimal.ZERO) > 0) addGroupQty(group, "wip_qty", entryWip);
                    Object qualObj = tech.get("qualifiedQty");
                    addGroupQty(group, "qualified_qty", (qualObj instanceof BigDecimal) ? (BigDecimal) qualObj : BigDecimal.ZERO);
                    Object scObj = tech.get("scrapQty");
                    addGroupQty(group, "scrap_qty", (scObj instanceof BigDecimal) ? (BigDecimal) scObj : BigDecimal.ZERO);
                    Object rwObj = tech.get("reworkQty");
                    addGroupQty(group, "rework_qty", (rwObj instanceof BigDecimal) ? (BigDecimal) rwObj : BigDecimal.ZERO);
                    Object rpObj = tech.get("repairQty");
                    addGroupQty(group, "repair_qty", (rpObj instanceof BigDecimal) ? (BigDecimal) rpObj : BigDecimal.ZERO);

                    // 及时率时间判定
                    Date psTime = (Date) tech.get("planStartTime");
                    Date peTime = (Date) tech.get("planEndTime");
                    Date asTime = (Date) tech.get("actualStartTime");
                    Date aeTime = (Date) tech.get("actualEndTime");
                    // In process mode an on-time finish depends only on dates; quantities are not
                    // compared as they are in order mode.
                    group.put("_totalEntryCount", ((Integer) group.get("_totalEntryCount")) + 1);
                    if (asTime != null && psTime != null && !asTime.after(psTime)) {
                        group.put("_onTimeStartCount", ((Integer) group.get("_onTimeStartCount")) + 1);
                    }
                    if (aeTime != null && peTime != null && !aeTime.after(peTime)) {
                        group.put("_onTimeFinishCount", ((Integer) group.get("_onTimeFinishCount")) + 1);
                    }
                }
            }

            // ============ 内存排序 (按 groupDimensions 动态排序) ============
            List<Map.Entry<String, Map<String, Object>>> sortedEntries = new ArrayList<>(groupMap.entrySet());
            // Keys compare in this order: org, work center, then department (order mode) or
            // workshop (process mode), then material (order mode only) or operation description
            // (process mode only), each only when selected. Ids compare as strings, so they sort
            // by characters rather than by numeric value. Groups equal on every key keep insertion
            // order because List.sort is stable.
            sortedEntries.sort((a, b) -> {
                Map<String, Object> ga = a.getValue();
                Map<String, Object> gb = b.getValue();
                if (groupDimensions.contains("org")) {
                    int cmp = getString(ga, "org_id").compareTo(getString(gb, "org_id"));
                    if (cmp != 0) return cmp;
                }
                if (groupDimensions.contains("workCenter")) {
                    int cmp = getString(ga, "wc_id").compareTo(getString(gb, "wc_id"));
                    if (cmp != 0) return cmp;
                }
                if (isByOrder) {
                    if (groupDimensions.contains("department")) {
                        int cmp = getString(ga, "dept_id").compareTo(getString(gb, "dept_id"));
                        if (cmp != 0) return cmp;
                    }
                } else {
                    if (groupDimensions.contains("workshop")) {
                        int cmp = getString(ga, "ws_id").compareTo(getString(gb, "ws_id"));
                        if (cmp != 0) return cmp;
                    }
                }
                if (isByOrder && groupDimensions.contains("productCode")) {
                    int cmp = getString(ga, "mat_id").compareTo(getString(gb, "mat_id"));
                    if (cmp != 0) return cmp;
                }
                if (!isByOrder && groupDimensions.contains("processDesc")) {
                    int cmp = getString(ga, "opr_desc").compareTo(getString(gb, "opr_desc"));
                    if (cmp != 0) return cmp;
                }
                return 0;
            });

            // ============ Java 端分页 ============
            int total = sortedEntries.size();
            // 页码超出范围时返回空页
            int fromIndex = Math.min((pn - 1) * ps, total);
            int toIndex = Math.min(fromIndex + ps, total);
            List<Map<String, Object>> pageGroups = new ArrayList<Map<String, Object>>(toIndex - fromIndex);
            for (int i = fromIndex; i < toIndex; i++) {
                Map<String, Object> g = sortedEntries.get(i).getValue();
                // The group total is written onto each group map on the current page only.
                g.put("total_cnt", new BigDecimal(total));
                pageGroups.add(g);
            }

            // groupOrderIds / completedQtyMap / orderPlanQtyMap / orderGroupCount: 供 mergeByProcessPagedResult 使用
            Map<String, List<Long>> groupOrderIds = new HashMap<String, List<Long>>(groupOrderIdSets.size());
            for (Map.Entry<String, Set<Long>> e : groupOrderIdSets.entrySet()) {
                groupOrderIds.put(e.getKey(), new ArrayList<Long>(e.getValue()));
            }
            Map<Long, Integer> orderGroupCount = buildOrderGroupCount(groupOrderIds);

            // ============ 合并输出并计算比率 ============
            List<Map<String, Object>> resultList;
            // Both merge steps turn internal group keys into output rows and copy the counters;
            // computeRates then receives the mode flag that picks the rework-rate denominator and
            // removes the counters.
            if (isByOrder) {
                resultList = mergeByOrderPagedResult(pageGroups);
                computeRates(resultList, true);
            } else {
                resultList = mergeByProcessPagedResult(pageGroups, groupOrderIds, completedQtyMap, orderPlanQtyMap, orderGroupCount);
                computeRates(resultList, false);
            }

            // ============ 构建分页响应 ============
            Map<String, Object> response = new LinkedHashMap<String, Object>(8);
            response.put("data", resultList);
            response.put("total", total);
            response.put("pageNo", pn);
            response.put("pageSize", ps);
            return response;

        } catch (Exception e) {
            logger.error("queryPaged 查询异常: " + e.getMessage(), e);
            return buildPagedEmptyResult(0);
        }
    }

    // ============ 图表聚合: 按计算方式走不同查询链路 ============

    @Override
    public List<Map<String, Object>> queryChartAggregation(Map<String, Object> params) {
        // Returns every group without paging, each row already carrying output aliases and
        // percentage rates; defaults differ from queryPaged, with order mode grouping by org and
        // department and process mode by org and workshop. Early exits and exceptions return an
        // empty list, and params must not be null.
        String startDate = getStringParam(params, "dateFrom");
        String endDate = getStringParam(params, "dateTo");
        String calcMode = getStringParam(params, "calcMode");
        List<String> rawGroupDimensions = getListParam(params, "groupDimensions");
        Set<Long> orgIds = getLongSetParam(params, "orgId");
        Set<Long> workCenterIds = getLongSetParam(params, "workCenterId");
        Set<Long> deptIds = getLongSetParam(params, "deptId");
        Set<Long> workshopIds = getLongSetParam(params, "workshopId");

        // 未传分组维度时按计算方式取默认维度
        final List<String> groupDimensions;
        if (rawGroupDimensions != null && !rawGroupDimensions.isEmpty()) {
            groupDimensions = rawGroupDimensions;
        } else if ("byOrder".equalsIgnoreCase(calcMode)) {
            groupDimensions = new ArrayList<>(Arrays.asList("org", "department"));
        } else {
            groupDimensions = new ArrayList<>(Arrays.asList("org", "workshop"));
        }

        // Same early exits as queryPaged, but the empty answer here is an empty list.
        if (startDate == null || startDate.trim().isEmpty()
                || endDate == null || endDate.trim().isEmpty()) {
            return new ArrayList<>(0);
        }

        if (isFilterExplicitlyEmpty(params, "orgId", orgIds)) return new ArrayList<>(0);
        if (isFilterExplicitlyEmpty(params, "workCenterId", workCenterIds)) return new ArrayList<>(0);
        if (isFilterExplicitlyEmpty(params, "deptId", deptIds)) return new ArrayList<>(0);
        if (isFilterExplicitlyEmpty(params, "workshopId", workshopIds)) return new ArrayList<>(0);

        try {
            Date start = parseDate(startDate.trim());
            Date end = parseDateEnd(endDate.trim());
            if (start == null || end == null || start.after(end)) {
                return new ArrayList<>(0);
            }

            // Mode choice matches queryPaged: only byProcess selects the operation path.
            boolean isByOrder = !"byProcess".equalsIgnoreCase(calcMode);    // 默认按订单，与 queryPaged 一致

            if (isByOrder) {
                // ============ 按订单: 单次查询(全部维度+聚合字段) → 内存按维度聚合 ============
                QFilter orderFilter = new QFilter(FIELD_ORDER_STATUS, "=", "C")
                        .and(FIELD_ORDER_PLANENDTIME, ">=", start)
                        .and(FIELD_ORDER_PLANENDTIME, "<=", end);
                // Optional filters are added the same way as in queryPaged, with department and
                // work center applied to entry fields.
                if (orgIds != null && !orgIds.isEmpty()) {
                    orderFilter = orderFilter.and(FIELD_ORDER_ORG, "in", orgIds);
                }
                if (deptIds != null && !deptIds.isEmpty()) {
                    orderFilter = orderFilter.and(FIELD_ORDER_ENTRY_PRODUCEDEPT, "in", deptIds);
                }
                if (workCenterIds != null && !workCenterIds.isEmpty()) {
                    orderFilter = orderFilter.and(FIELD_ORDER_ENTRY_WC, "in", workCenterIds);
                }

                // Columns carry aliases so rows are read by short names; unit columns are not
                // selected, so quantities are summed as stored on the entry.
                String orderSelectFields = FIELD_ORDER_ID
                        + ",org AS orgId"
                        + ",org.number AS orgNumber"
                        + ",org.name AS orgName"
                        + ",treeentryentity.producedept AS deptId"
                        + ",treeentryentity.producedept.number AS deptNumber"
                        + ",treeentryentity.producedept.name AS deptName"
                        + ",treeentryentity.workcenter AS wcId"
                        + ",treeentryentity.workcenter.number AS wcNumber"
                        + ",treeentryentity.workcenter.name AS wcName"
                        + ",treeentryentity.materielmasterid AS matId"
                        + ",treeentryentity.materielmasterid.number AS matNumber"
                        + ",treeentryentity.materielmasterid.name AS matName"
                        + ",treeentryentity.baseqty AS baseQty"
                        + ",treeentryentity.quainwaqty AS quainwaQty"
                        + ",treeentryentity.qualifiedqty AS qualifiedQty"
                        + ",treeentryentity.scrapqty AS scrapQty"
                        + ",treeentryentity.reworkqty AS reworkQty"
                        + ",treeentryentity.repairqty AS repairQty"
                        + ",treeentryentity.planbegintime AS planStartTime"
                        + ",treeentryentity.startworktime AS actualStartTime"
                        + ",treeentryentity.endworktime AS actualEndTime"
                        + ",treeentryentity.planendtime AS planEndTime";

                // 动态分组 + 聚合 — 单次遍历直接累加
                Map<String, Map<String, Object>> byOrderGroupMap = new LinkedHashMap<String, Map<String, Object>>(64);

                // Rows are aggregated while the DataSet is walked, so no entry list is kept in
                // memory on this path.
                try (DataSet ds = QueryServiceHelper.queryDataSet(
                        this.getClass().getName() + "-chartOrderDirect",
                        ENTITY_MFT_ORDER, orderSelectFields, orderFilter.toArray(), null)) {
                    for (Row row : ds) {
                        String rowOrgId = row.getString("orgId");
                        String rowWcId = row.getString("wcId");
                        String rowDeptId = row.getString("deptId");

                        // The material part of the key is the entry's material when productCode
                        // is selected, and "*" otherwise.
                        String groupKey = buildDynamicGroupKey(groupDimensions, "byOrder", rowOrgId, rowWcId, rowDeptId, row.getString("matId"));
                        // The lambda reads names from the current row, which is the first row of a
                        // new group; without productCode, material fields therefore show the first
                        // entry's material for that group.
                        Map<String, Object> group = byOrderGroupMap.computeIfAbsent(groupKey, k -> {
                            Map<String, Object> m = new LinkedHashMap<String, Object>(18);
                            // 维度标识（存原始 ID）
                            m.put("org_id", rowOrgId != null ? rowOrgId : "");
                            m.put("org_number", row.getString("orgNumber"));
                            m.put("org_name", row.getString("orgName"));
                            m.put("wc_id", rowWcId != null ? rowWcId : "");
                            m.put("wc_number", row.getString("wcNumber"));
                            m.put("wc_name", row.getString("wcName"));
                            m.put("dept_id", rowDeptId != null ? rowDeptId : "");
                            m.put("dept_number", row.getString("deptNumber"));
                            m.put("dept_name", row.getString("deptName"));
                            m.put("ws_id", "0");
                            m.put("ws_number", "0");
                            m.put("ws_name", "0");
                            m.put("mat_id", row.getString("matId"));
                            m.put("mat_number", row.getString("matNumber"));
                            m.put("mat_name", row.getString("matName"));
                            m.put("planQty", BigDecimal.ZERO);
                            m.put("completedQty", BigDecimal.ZERO);
                            m.put("wipQty", BigDecimal.ZERO);
                            m.put("qualifiedQty", BigDecimal.ZERO);
                            m.put("scrapQty", BigDecimal.ZERO);
                            m.put("reworkQty", BigDecimal.ZERO);
                            m.put("repairQty", BigDecimal.ZERO);
                            m.put("_onTimeStartCount", 0);
                            m.put("_onTimeFinishCount", 0);
                            m.put("_totalEntryCount", 0);
                            return m;
                        });

                        // Quantities are summed with nvl, so null or non-BigDecimal values count
                        // as zero.
                        addGroupQty(group, "planQty", nvl(row.getBigDecimal("baseQty")));
                        addGroupQty(group, "completedQty", nvl(row.getBigDecimal("quainwaQty")));
                        addGroupQty(group, "qualifiedQty", nvl(row.getBigDecimal("qualifiedQty")));
                        addGroupQty(group, "scrapQty", nvl(row.getBigDecimal("scrapQty")));
                        addGroupQty(group, "reworkQty", nvl(row.getBigDecimal("reworkQty")));
                        addGroupQty(group, "repairQty", nvl(row.getBigDecimal("repairQty")));
                        // 按分录累加在制品数量
                        BigDecimal baseVal = nvl(row.getBigDecimal("baseQty"));
                        BigDecimal quainwaVal = nvl(row.getBigDecimal("quainwaQty"));
                        BigDecimal entryWip = baseVal.subtract(quainwaVal);
                        if (entryWip.compareTo(BigDecimal.ZERO) > 0) {
                            addGroupQty(group, "wipQty", entryWip);
                        }

                        // 及时率计数器
                        Date chartPsTime = row.getDate("planStartTime");
                        Date chartPeTime = row.getDate("planEndTime");
                        Date chartAsTime = row.getDate("actualStartTime");
                        Date chartAeTime = row.getDate("actualEndTime");
                        group.put("_totalEntryCount", ((Integer) group.get("_totalEntryCount")) + 1);
                        if (chartAsTime != null && chartPsTime != null && !chartAsTime.after(chartPsTime)) {
                            group.put("_onTimeStartCount", ((Integer) group.get("_onTimeStartCount")) + 1);
                        }
                        // Same rule as the paged order path: a finish counts as on time only when
                        // it is no later than planned and completed reaches plan.
                        if (chartAeTime != null && chartPeTime != null && !chartAeTime.after(chartPeTime)
                                && quainwaVal.compareTo(baseVal) >= 0) {
                            group.put("_onTimeFinishCount", ((Integer) group.get("_onTimeFinishCount")) + 1);
                        }
                    }
                }

                // 聚合完成后数量取两位 + 字段对齐 + rate 计算
                List<Map<String, Object>> groups = new ArrayList<>(byOrderGroupMap.values());
                // Only plan, completed and WIP are rounded to two places half up; qualified,
                // scrap, rework and repair keep whatever scale their sums have.
                for (Map<String, Object> g : groups) {
                    Object pObj = g.get("planQty"); BigDecimal planQty = (pObj instanceof BigDecimal) ? (BigDecimal) pObj : BigDecimal.ZERO;
                    Object cObj = g.get("completedQty"); BigDecimal completedQty = (cObj instanceof BigDecimal) ? (BigDecimal) cObj : BigDecimal.ZERO;
                    Object wObj = g.get("wipQty"); BigDecimal wipQty = (wObj instanceof BigDecimal) ? (BigDecimal) wObj : BigDecimal.ZERO;
                    g.put("planQty", planQty.setScale(2, RoundingMode.HALF_UP));
                    g.put("completedQty", completedQty.setScale(2, RoundingMode.HALF_UP));
                    g.put("wipQty", wipQty.setScale(2, RoundingMode.HALF_UP));
                    // field aliases for chart page
                    g.put("org", getString(g, "org_name"));
                    g.put("orgNum", getString(g, "org_number"));
                    g.put("workCenter", getString(g, "wc_name"));
                    g.put("workCenterNum", getString(g, "wc_number"));
                    g.put("dept", getString(g, "dept_name"));
                    g.put("deptNum", getString(g, "dept_number"));
                    g.put("workshop", "");
                    g.put("workshopNum", "");
                    g.put("material", getString(g, "mat_name"));
                    g.put("materialNum", getString(g, "mat_number"));
                }
                // Order mode divides rework by plan; computeRates sees the already rounded plan
                // quantity here.
                computeRates(groups, true);
                return groups;
            } else {
                // ============ 按工序: 从 sfc_manftech 查询+过滤 → 内存聚合 → 按缓存解析名称 ============
                List<Map<String, Object>> techDataList = queryProcessTechDirect(
                        orgIds, start, end, workCenterIds, workshopIds, deptIds);

                // 内存聚合
                Map<String, Map<String, Object>> groupMap = new LinkedHashMap<>(techDataList.size());
                // An empty operation list simply leaves the group map empty, so an empty list is
                // returned after the loops.
                for (Map<String, Object> tech : techDataList) {
                    String techOrgId = getString(tech, "orgId");
                    String techWcId = getString(tech, "wcId");
                    String wsId = getString(tech, "wsId");
                    String matId = getString(tech, "matId");
                    String oprDesc = getString(tech, "oprDesc");

                    String groupKey = buildDynamicGroupKey(groupDimensions, "byProcess", techOrgId, techWcId, wsId, matId);
                    // processDesc 维度需要把工序描述也拼入分组键
                    if (groupDimensions.contains("processDesc")) {
                        groupKey = groupKey + "_" + (oprDesc != null ? oprDesc : "");
                    }

                    // Groups hold only ids at this point; numbers and names are resolved after
                    // aggregation, once per group rather than once per row.
                    Map<String, Object> group = groupMap.computeIfAbsent(groupKey, k -> {
                        Map<String, Object> m = new LinkedHashMap<>(14);
                        m.put("org_id", techOrgId);
                        m.put("wc_id", techWcId);
                        m.put("ws_id", wsId);
                        m.put("mat_id", matId);
                        m.put("opr_desc", oprDesc != null ? oprDesc : "");
                        m.put("planQty", BigDecimal.ZERO);
                        m.put("completedQty", BigDecimal.ZERO);
                        m.put("wipQty", BigDecimal.ZERO);
                        m.put("qualifiedQty", BigDecimal.ZERO);
                        m.put("scrapQty", BigDecimal.ZERO);
                        m.put("reworkQty", BigDecimal.ZERO);
                        m.put("repairQty", BigDecimal.ZERO);
                        // 及时率计数器
                        m.put("_onTimeStartCount", 0);
                        m.put("_onTimeFinishCount", 0);
                        m.put("_totalEntryCount", 0);
                        return m;
                    });

                    // 从任务单工序分录直接取数值汇总
                    addGroupQty(group, "planQty", nvl(tech.get("planQty")));
                    addGroupQty(group, "completedQty", nvl(tech.get("qualifiedQty")));
                    addGroupQty(group, "qualifiedQty", nvl(tech.get("qualifiedQty")));
                    addGroupQty(group, "scrapQty", nvl(tech.get("scrapQty")));
                    addGroupQty(group, "reworkQty", nvl(tech.get("reworkQty")));
                    addGroupQty(group, "repairQty", nvl(tech.get("repairQty")));
                    // 按分录累加在制品数量
                    BigDecimal entryPlanQty = nvl(tech.get("planQty"));
                    BigDecimal entryCompletedQty = nvl(tech.get("qualifiedQty"));
                    if (entryPlanQty != null && entryCompletedQty != null) {
                        BigDecimal entryWip = entryPlanQty.subtract(entryCompletedQty);
                        if (entryWip.compareTo(BigDecimal.ZERO) > 0) {
                            addGroupQty(group, "wipQty", entryWip);
                        }
                    }

                    // 及时率时间判定
                    Date techPsTime = (Date) tech.get("planStartTime");
                    Date techPeTime = (Date) tech.get("planEndTime");
                    Date techAsTime = (Date) tech.get("actualStartTime");
                    Date techAeTime = (Date) tech.get("actualEndTime");
                    group.put("_totalEntryCount", ((Integer) group.get("_totalEntryCount")) + 1);
                    if (techAsTime != null && techPsTime != null && !techAsTime.after(techPsTime)) {
                        group.put("_onTimeStartCount", ((Integer) group.get("_onTimeStartCount")) + 1);
                    }
                    // Process mode again counts an on-time finish by date alone.
                    if (techAeTime != null && techPeTime != null && !techAeTime.after(techPeTime)) {
                        group.put("_onTimeFinishCount", ((Integer) group.get("_onTimeFinishCount")) + 1);
                    }
                }

                // 聚合完成后数量取两位
                List<Map<String, Object>> groups = new ArrayList<>(groupMap.values());
                // Plan, completed and WIP are rounded to two places half up before rates are
                // computed; other quantities are left as summed.
                for (Map<String, Object> g : groups) {
                    Object planObjTech = g.get("planQty"); BigDecimal planQty = (planObjTech instanceof BigDecimal) ? (BigDecimal) planObjTech : BigDecimal.ZERO;
                    Object completedObjTech = g.get("completedQty"); BigDecimal completedQty = (completedObjTech instanceof BigDecimal) ? (BigDecimal) completedObjTech : BigDecimal.ZERO;
                    Object wipObjTech = g.get("wipQty"); BigDecimal wipQty = (wipObjTech instanceof BigDecimal) ? (BigDecimal) wipObjTech : BigDecimal.ZERO;
                    g.put("planQty", planQty.setScale(2, RoundingMode.HALF_UP));
                    g.put("completedQty", completedQty.setScale(2, RoundingMode.HALF_UP));
                    g.put("wipQty", wipQty.setScale(2, RoundingMode.HALF_UP));
                }
                // 名称加载: 每个维度一个 ID→{number, name} 缓存
                Map<String, String[]> wcCache = new HashMap<>(16);
                Map<String, String[]> wsCache = new HashMap<>(16);
                Map<String, String[]> matCache = new HashMap<>(16);
                Map<String, String[]> orgCache = new HashMap<>(16);
                for (Map<String, Object> g : groups) {
                    String chartOrgId = (String) g.get("org_id");
                    String wcId = (String) g.get("wc_id");
                    String wsId = (String) g.get("ws_id");
                    String matId = (String) g.get("mat_id");

                    // Org names come from bos_org by id; a blank or "0" id gives empty number and
                    // name without a lookup.
                    String[] orgInfo = resolveBaseDataNames("bos_org", chartOrgId, orgCache);
                    g.put("org", orgInfo[1]);               // name
                    g.put("orgNum", orgInfo[0]);             // number
                    String[] wcInfo = resolveBaseDataNames("mpdm_workcentre", wcId, wcCache);
                    // Workshop and material are resolved from bd_workshop and bd_material by the
                    // stored ids, unlike the paged path, which reads names from the query columns.
                    String[] wsInfo = resolveBaseDataNames("bd_workshop", wsId, wsCache);
                    String[] matInfo = resolveBaseDataNames("bd_material", matId, matCache);
                    g.put("workCenter", wcInfo[1]);
                    g.put("workCenterNum", wcInfo[0]);
                    g.put("workshop", wsInfo[1]);
                    g.put("workshopNum", wsInfo[0]);
                    g.put("material", matInfo[1]);
                    g.put("materialNum", matInfo[0]);
                    // 按工序模式不提供部门
                    g.put("dept", "");
                    g.put("deptNum", "");
                    g.put("oprDesc", getString(g, "opr_desc"));
                }
                computeRates(groups, false);
                return groups;
            }

        } catch (Exception e) {
            logger.error("queryChartAggregation 查询异常: " + e.getMessage(), e);
            return new ArrayList<>(0);
        }
    }

    // ============ 订单过滤 ============

    /**
     * 生产订单过滤条件
     * 条件: billstatus = 'C' + 分录计划完工时间在区间内 + org in (如有)
     */
    private QFilter buildOrderFilter(Set<Long> orgIds, Date start, Date end) {
        // Builds the base order filter: status "C", entry plan end time inside the inclusive
        // range, and the org set when it is non-empty; department and work center are not part of
        // it.
        QFilter filter = new QFilter(FIELD_ORDER_STATUS, "=", "C")
                .and(FIELD_ORDER_PLANENDTIME, ">=", start)
                .and(FIELD_ORDER_PLANENDTIME, "<=", end);
        if (orgIds != null && !orgIds.isEmpty()) {
            filter = filter.and(FIELD_ORDER_ORG, "in", orgIds);
        }
        return filter;
    }

    /**
     * 查询生产订单分录明细
     * 包含分录数量字段 + 物料 + 部门 + 工作中心 + 组织
     */
    private List<Map<String, Object>> queryMftOrders(QFilter filter) {
        // Returns one map per order entry with the parent order id under "id", the entry id under
        // entryid and every other value under its full field path, so readers such as
        // buildByOrderResult and filterOrderListInMemory can look values up with the same
        // constants used to select them.
        String selectFields = "treeentryentity.id AS entryid"
                + ",treeentryentity.pid"
                + ",treeentryentity.baseqty"
                + ",treeentryentity.quainwaqty"
                + ",treeentryentity.qualifiedqty"
                + ",treeentryentity.scrapqty"
                + ",treeentryentity.reworkqty"
                + ",treeentryentity.repairqty"
                + ",org"
                + ",org.number"
                + ",org.name"
                + ",treeentryentity.materielmasterid"
                + ",treeentryentity.materielmasterid.number"
                + ",treeentryentity.materielmasterid.name"
                + ",treeentryentity.producedept"
                + ",treeentryentity.producedept.number"
                + ",treeentryentity.producedept.name"
                + ",treeentryentity.workcenter"
                + ",treeentryentity.workcenter.number"
                + ",treeentryentity.workcenter.name"
                + ",billstatus"
                + ",billdate"
                + ",treeentryentity.planendtime";

        List<Map<String, Object>> resultList = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                ENTITY_MFT_ORDER,
                selectFields,
                filter.toArray(),
                null)) {
            for (Row row : ds) {
                Map<String, Object> item = new HashMap<String, Object>(16);
                // The parent id is read from treeentryentity.pid, so rows from one order share
                // this value while entryid stays unique per row.
                item.put("id", row.getLong(ENTRY_MFT_ORDER + ".pid"));  // 父订单ID
                item.put(FIELD_ORDER_ENTRY_ID_ALIAS, row.getLong(FIELD_ORDER_ENTRY_ID_ALIAS));  // 分录ID
                // 分录数量字段
                item.put(FIELD_ORDER_ENTRY_BASEQTY, row.getBigDecimal(FIELD_ORDER_ENTRY_BASEQTY));
                item.put(FIELD_ORDER_ENTRY_QUAINWAQTY, row.getBigDecimal(FIELD_ORDER_ENTRY_QUAINWAQTY));
                item.put(FIELD_ORDER_ENTRY_QUALIFIEDQTY, row.getBigDecimal(FIELD_ORDER_ENTRY_QUALIFIEDQTY));
                item.put(FIELD_ORDER_ENTRY_SCRAPQTY, row.getBigDecimal(FIELD_ORDER_ENTRY_SCRAPQTY));
                item.put(FIELD_ORDER_ENTRY_REWORKQTY, row.getBigDecimal(FIELD_ORDER_ENTRY_REWORKQTY));
                item.put(FIELD_ORDER_ENTRY_REPAIRQTY, row.getBigDecimal(FIELD_ORDER_ENTRY_REPAIRQTY));
                item.put(FIELD_ORDER_ORG, row.getString(FIELD_ORDER_ORG));
                item.put(FIELD_ORDER_ORG + ".number", row.getString(FIELD_ORDER_ORG + ".number"));
                item.put(FIELD_ORDER_ORG + ".name", row.getString(FIELD_ORDER_ORG + ".name"));
                item.put(FIELD_ORDER_ENTRY_MASTERID, row.getString(FIELD_ORDER_ENTRY_MASTERID));
                item.put(FIELD_ORDER_ENTRY_MASTERID + ".number", row.getString(FIELD_ORDER_ENTRY_MASTERID + ".number"));
                item.put(FIELD_ORDER_ENTRY_MASTERID + ".name", row.getString(FIELD_ORDER_ENTRY_MASTERID + ".name"));
                item.put(FIELD_ORDER_ENTRY_PRODUCEDEPT, row.getString(FIELD_ORDER_ENTRY_PRODUCEDEPT));
                item.put(FIELD_ORDER_ENTRY_PRODUCEDEPT + ".number", row.getString(FIELD_ORDER_ENTRY_PRODUCEDEPT + ".number"));
                item.put(FIELD_ORDER_ENTRY_PRODUCEDEPT + ".name", row.getString(FIELD_ORDER_ENTRY_PRODUCEDEPT + ".name"));
                item.put(FIELD_ORDER_ENTRY_WC, row.getString(FIELD_ORDER_ENTRY_WC));
                item.put(FIELD_ORDER_ENTRY_WC + ".number", row.getString(FIELD_ORDER_ENTRY_WC + ".number"));
                item.put(FIELD_ORDER_ENTRY_WC + ".name", row.getString(FIELD_ORDER_ENTRY_WC + ".name"));
                resultList.add(item);
            }
        }
        return resultList;
    }

    // ============ 完工入库单基本数量之和 ============

    /**
     * 按 orderId 分组累加完工入库单(状态=C) baseqty
     * 返回 Map<orderId, completedQty>
     */
    private Map<Long, BigDecimal> queryCompletedInQty(List<Long> orderIds) {
        // Sums base quantity per order over completed-in bills with status "C"; an empty id list
        // returns an empty map without querying.
        Map<Long, BigDecimal> resultMap = new HashMap<Long, BigDecimal>(orderIds.size());
        if (orderIds.isEmpty()) {
            return resultMap;
        }

        // orderid 为文本字段，ID 转为 String
        List<String> orderIdStrs = longListToStringList(orderIds);

        QFilter filter = new QFilter(FIELD_STOCK_STATUS, "=", "C")
                .and(FIELD_STOCK_ORDERID, "in", orderIdStrs);

        String selectFields = FIELD_STOCK_ORDERID + "," + FIELD_STOCK_BASEQTY;

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                ENTITY_COMPLETED_IN,
                selectFields,
                filter.toArray(),
                null)) {
            for (Row row : ds) {
                String orderIdStr = row.getString(FIELD_STOCK_ORDERID);
                // The text order id is parsed back to a long; a non-numeric value throws
                // NumberFormatException, which this method does not catch.
                Long orderId = orderIdStr != null ? Long.valueOf(Long.parseLong(orderIdStr)) : null;
                BigDecimal baseQty = row.getBigDecimal(FIELD_STOCK_BASEQTY);
                if (orderId != null && baseQty != null) {
                    // Several stock bills for one order are added together; rows with a null order
                    // id or null quantity are skipped.
                    resultMap.merge(orderId, baseQty, BigDecimal::add);
                }
            }
        }

        return resultMap;
    }

    // ============ 生产订单报工单查询: 按订单分录ID ============

    /**
     * 从生产订单报工单(状态=C)按订单分录ID汇总报工数量
     * 返回 Map<订单分录ID, {qualified, scrap, rework, repair}>；查询失败时返回已累加的结果
     */
    private Map<String, Map<String, BigDecimal>> queryOrderReportQtys(Set<Long> entryIds) {
        // Results are keyed by the entry id's string form, so callers must look up with
        // Long.toString of the entry id; an empty id set returns an empty map without querying.
        Map<String, Map<String, BigDecimal>> resultMap = new HashMap<String, Map<String, BigDecimal>>(entryIds.size());
        if (entryIds.isEmpty()) {
            return resultMap;
        }
        // Entry ids are passed as strings in the in-filter, and rows come back keyed by the same
        // string form.
        String[] entryIdStrs = longSetToStringArray(entryIds);
        QFilter[] filters = {new QFilter(FIELD_REPORT_STATUS, "=", "C"),
                new QFilter(FIELD_ORDER_RPT_ENTRY_MFTENTRYID, "in", entryIdStrs)};
        String selectFields = FIELD_ORDER_RPT_ENTRY_MFTENTRYID
                + "," + FIELD_ORDER_RPT_ENTRY_QUALIFY
                + "," + FIELD_ORDER_RPT_ENTRY_SCRAPPED
                + "," + FIELD_ORDER_RPT_ENTRY_REWORK
                + "," + FIELD_ORDER_RPT_ENTRY_REPAIR;
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "-reportQtys",
                ENTITY_ORDER_REPORT, selectFields, filters, null)) {
            for (Row row : ds) {
                String entryId = row.getString(FIELD_ORDER_RPT_ENTRY_MFTENTRYID);
                // Rows without an entry id cannot be matched to an order entry and are skipped.
                if (entryId == null || entryId.isEmpty()) continue;
                // Each entry starts with four zero totals so callers always find all four keys for
                // any entry that had at least one report row.
                Map<String, BigDecimal> qtyMap = resultMap.computeIfAbsent(entryId, k -> {
                    Map<String, BigDecimal> m = new HashMap<String, BigDecimal>(4);
                    m.put("qualified", BigDecimal.ZERO);
                    m.put("scrap", BigDecimal.ZERO);
                    m.put("rework", BigDecimal.ZERO);
                    m.put("repair", BigDecimal.ZERO);
                    return m;
                });
                addToMap(qtyMap, "qualified", row.getBigDecimal(FIELD_ORDER_RPT_ENTRY_QUALIFY));
                addToMap(qtyMap, "scrap", row.getBigDecimal(FIELD_ORDER_RPT_ENTRY_SCRAPPED));
                addToMap(qtyMap, "rework", row.getBigDecimal(FIELD_ORDER_RPT_ENTRY_REWORK));
                addToMap(qtyMap, "repair", row.getBigDecimal(FIELD_ORDER_RPT_ENTRY_REPAIR));
            }
        } catch (Exception e) {
            logger.error("queryOrderReportQtys ORM failed: " + e.getMessage(), e);
        }
        return resultMap;
    }

    /**
     * 按 工作中心+部门+物料 编码分组汇总订单分录
     * 计划/完工/在制品取自订单分录，合格/报废/返工/返修取自报工单(按分录ID关联)
     *
     * @param orderReportQtys key=订单分录ID, value={qualified,scrap,rework,repair}
     */
    private List<Map<String, Object>> buildByOrderResult(List<Map<String, Object>> orderList,
                                                         Map<String, Map<String, BigDecimal>> orderReportQtys) {
        // Groups by work center, department and material numbers joined with underscores, for
        // example WC1, D1 and M1 give "WC1_D1_M1"; a missing number leaves that part empty. Plan,
        // completed and WIP come from the order entries, and the four quality totals come from
        // orderReportQtys.
        Map<String, Map<String, Object>> groupMap = new LinkedHashMap<String, Map<String, Object>>();
        for (Map<String, Object> order : orderList) {
            String wcName = getString(order, FIELD_ORDER_ENTRY_WC + ".name");
            String wcNumber = getString(order, FIELD_ORDER_ENTRY_WC + ".number");
            String deptName = getString(order, FIELD_ORDER_ENTRY_PRODUCEDEPT + ".name");
            String deptNumberVal = getString(order, FIELD_ORDER_ENTRY_PRODUCEDEPT + ".number");
            String materialName = getString(order, FIELD_ORDER_ENTRY_MASTERID + ".name");
            String materialNumber = getString(order, FIELD_ORDER_ENTRY_MASTERID + ".number");
            String groupKey = buildGroupKey(wcNumber, deptNumberVal, materialNumber);
            Map<String, Object> group = groupMap.computeIfAbsent(groupKey, k -> {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("workCenter", wcName);
                m.put("workCenterNum", wcNumber);
                m.put("dept", deptName);
                m.put("deptNum", deptNumberVal);
                m.put("material", materialName);
                m.put("materialNum", materialNumber);
                m.put("workshop", "");
                m.put("workshopNum", "");
                m.put("planQty", BigDecimal.ZERO);
                m.put("completedQty", BigDecimal.ZERO);
                m.put("wipQty", BigDecimal.ZERO);
                m.put("qualifiedQty", BigDecimal.ZERO);
                m.put("scrapQty", BigDecimal.ZERO);
                m.put("reworkQty", BigDecimal.ZERO);
                m.put("repairQty", BigDecimal.ZERO);
                return m;
            });
            Object baseObj = order.get(FIELD_ORDER_ENTRY_BASEQTY);
            BigDecimal baseQty = (baseObj instanceof BigDecimal) ? (BigDecimal) baseObj : BigDecimal.ZERO;
            Object quainwaObj = order.get(FIELD_ORDER_ENTRY_QUAINWAQTY);
            BigDecimal quainwaQty = (quainwaObj instanceof BigDecimal) ? (BigDecimal) quainwaObj : BigDecimal.ZERO;
            Object entryIdObj = order.get(FIELD_ORDER_ENTRY_ID_ALIAS);
            // The entry id's string form matches the keys built by queryOrderReportQtys; a null id
            // gives an empty key that matches nothing.
            String entryIdStr = entryIdObj != null ? entryIdObj.toString() : "";
            Map<String, BigDecimal> reportQty;
            // A null report map or an entry with no report rows adds zeros, so every group still
            // has all four quality totals.
            if (orderReportQtys != null) {
                Map<String, BigDecimal> rptMap = orderReportQtys.get(entryIdStr);
                reportQty = rptMap != null ? rptMap : Collections.<String, BigDecimal>emptyMap();
            } else {
                reportQty = Collections.emptyMap();
            }
            // addBigDecimal folds any zero sum, such as 0.00, back to BigDecimal.ZERO.
            addBigDecimal(group, "planQty", baseQty);
            addBigDecimal(group, "completedQty", quainwaQty);
            BigDecimal entryWip = baseQty.subtract(quainwaQty);
            if (entryWip.compareTo(BigDecimal.ZERO) > 0) {
                addBigDecimal(group, "wipQty", entryWip);
            }
            BigDecimal qualifiedVal = reportQty.get("qualified");
            addBigDecimal(group, "qualifiedQty", qualifiedVal != null ? qualifiedVal : BigDecimal.ZERO);
            BigDecimal scrapVal = reportQty.get("scrap");
            addBigDecimal(group, "scrapQty", scrapVal != null ? scrapVal : BigDecimal.ZERO);
            BigDecimal reworkVal = reportQty.get("rework");
            addBigDecimal(group, "reworkQty", reworkVal != null ? reworkVal : BigDecimal.ZERO);
            BigDecimal repairVal = reportQty.get("repair");
            addBigDecimal(group, "repairQty", repairVal != null ? repairVal : BigDecimal.ZERO);
        }
        return new ArrayList<Map<String, Object>>(groupMap.values());
    }

    /**
     * 计算各比率（百分比字符串，两位小数），计算后移除及时率计数器
     * 返工率分母: 按订单为计划数量；按工序为 合格+报废+返工+返修
     */
    private void computeRates(List<Map<String, Object>> resultList, boolean isByOrder) {
        // Each rate divides to four decimals half up, multiplies by 100 and rounds to two places,
        // then appends "%"; completed 45 of plan 60 gives 0.7500, then 75.00 and "75.00%". A plan
        // of zero or less gives "0.00%" instead of dividing.
        for (Map<String, Object> item : resultList) {
            Object pObj = item.get("planQty"); BigDecimal planQty = (pObj instanceof BigDecimal) ? (BigDecimal) pObj : BigDecimal.ZERO;
            Object cObj = item.get("completedQty"); BigDecimal completedQty = (cObj instanceof BigDecimal) ? (BigDecimal) cObj : BigDecimal.ZERO;
            Object rObj = item.get("reworkQty"); BigDecimal reworkQty = (rObj instanceof BigDecimal) ? (BigDecimal) rObj : BigDecimal.ZERO;
            // 交付率 = 完工 / 计划
            if (planQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal deliveryRate = completedQty.divide(planQty, 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                item.put("deliveryRate", deliveryRate.toString() + "%");
            } else {
                item.put("deliveryRate", "0.00%");
            }
            // 合格率 = 合格 / 计划
            Object qualObj = item.get("qualifiedQty"); BigDecimal qualifiedQty = (qualObj instanceof BigDecimal) ? (BigDecimal) qualObj : BigDecimal.ZERO;
            if (planQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal qualifiedRate = qualifiedQty.divide(planQty, 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                item.put("qualifiedRate", qualifiedRate.toString() + "%");
            } else {
                item.put("qualifiedRate", "0.00%");
            }
            // 报废率 = 报废 / 计划
            Object scrObj = item.get("scrapQty"); BigDecimal scrapQty = (scrObj instanceof BigDecimal) ? (BigDecimal) scrObj : BigDecimal.ZERO;
            if (planQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal scrapRate = scrapQty.divide(planQty, 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                item.put("scrapRate", scrapRate.toString() + "%");
            } else {
                item.put("scrapRate", "0.00%");
            }
            // 返工率
            BigDecimal totalBaseQty;
            // Process mode divides rework by qualified plus scrap plus rework plus repair; totals
            // of 90, 5, 3 and 2 make 100, so rework 3 gives "3.00%". Order mode divides by plan.
            if (!isByOrder) {
                Object qObj = item.get("qualifiedQty"); BigDecimal q = (qObj instanceof BigDecimal) ? (BigDecimal) qObj : BigDecimal.ZERO;
                Object sObj = item.get("scrapQty"); BigDecimal s = (sObj instanceof BigDecimal) ? (BigDecimal) sObj : BigDecimal.ZERO;
                Object rwObj = item.get("reworkQty"); BigDecimal rw = (rwObj instanceof BigDecimal) ? (BigDecimal) rwObj : BigDecimal.ZERO;
                Object rpObj = item.get("repairQty"); BigDecimal rp = (rpObj instanceof BigDecimal) ? (BigDecimal) rpObj : BigDecimal.ZERO;
                totalBaseQty = q.add(s).add(rw).add(rp);
            } else {
                totalBaseQty = planQty;
            }
            if (totalBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal reworkRate = reworkQty.divide(totalBaseQty, 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                item.put("reworkRate", reworkRate.toString() + "%");
            } else {
                item.put("reworkRate", "0.00%");
            }
            // 及时开工率 / 及时完工率 = 计数 / 分录总数
            int onTimeStartCnt = (item.get("_onTimeStartCount") instanceof Integer)
                    ? (Integer) item.get("_onTimeStartCount") : 0;
            int totalEntryCnt = (item.get("_totalEntryCount") instanceof Integer)
                    ? (Integer) item.get("_totalEntryCount") : 0;
            if (totalEntryCnt > 0) {
                BigDecimal onTimeStartRate = new BigDecimal(onTimeStartCnt)
                        .divide(new BigDecimal(totalEntryCnt), 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                item.put("onTimeStartRate", onTimeStartRate.toString() + "%");
            } else {
                item.put("onTimeStartRate", "0.00%");
            }
            int onTimeFinishCnt = (item.get("_onTimeFinishCount") instanceof Integer)
                    ? (Integer) item.get("_onTimeFinishCount") : 0;
            if (totalEntryCnt > 0) {
                BigDecimal onTimeFinishRate = new BigDecimal(onTimeFinishCnt)
                        .divide(new BigDecimal(totalEntryCnt), 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                item.put("onTimeFinishRate", onTimeFinishRate.toString() + "%");
            } else {
                item.put("onTimeFinishRate", "0.00%");
            }
            // The counters are removed so they never appear in the returned rows; running
            // computeRates twice on the same rows would therefore report both on-time rates as
            // "0.00%".
            item.remove("_onTimeStartCount");
            item.remove("_onTimeFinishCount");
            item.remove("_totalEntryCount");
        }
    }

    /** 非 BigDecimal（含 null）→ 0 */
    private BigDecimal nvl(Object val) {
        // Accepts Object so map values can be passed without a cast; any non-BigDecimal value,
        // null included, becomes zero.
        if (val instanceof BigDecimal) {
            return (BigDecimal) val;
        }
        return BigDecimal.ZERO;
    }

    /**
     * 零值（任意精度，如 0.00）统一为 BigDecimal.ZERO，null 也返回 ZERO
     */
    private BigDecimal normZero(BigDecimal val) {
        // compareTo ignores scale, so 0.00 and 0 both return BigDecimal.ZERO with scale 0, while
        // non-zero values keep their own scale.
        if (val == null) return BigDecimal.ZERO;
        if (val.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
        return val;
    }

    /**
     * Joins three parts with underscores, treating null as empty; null, WC1 and M1 give "_WC1_M1".
     */
    private String buildGroupKey(String dim1, String dim2, String material) {
        return (dim1 != null ? dim1 : "") + "_"
                + (dim2 != null ? dim2 : "") + "_"
                + (material != null ? material : "");
    }

    /**
     * 动态分组键构造（只有选中的维度取实际 ID，其余以 "*" 占位）
     *
     * - org / workCenter: 按 groupDimensions 是否包含决定
     * - byOrder: department / productCode 按需出现
     * - byProcess: workshop / productCode 按需出现
     * - 分隔符 "|||"
     */
    private String buildDynamicGroupKey(List<String> groupDimensions, String calcMode,
                                         String orgId, String wcId,
                                         String deptOrWsId, String matId) {
        // 未选中或值为空的维度统一用 "*"，使其归并到同一组
        String org = groupDimensions.contains("org") ? (isNotBlank(orgId) ? orgId : "*") : "*";
        String wc = groupDimensions.contains("workCenter") ? (isNotBlank(wcId) ? wcId : "*") : "*";
        // In order mode the third slot is department and needs "department" selected; with
        // dimensions org and department, org 100, dept blank and material 300, the key is
        // "100|||*|||*|||*".
        if ("byOrder".equalsIgnoreCase(calcMode)) {
            String dept = groupDimensions.contains("department") ? (isNotBlank(deptOrWsId) ? deptOrWsId : "*") : "*";
            String mat = groupDimensions.contains("productCode") ? (isNotBlank(matId) ? matId : "*") : "*";
            return org + "|||" + wc + "|||" + dept + "|||" + mat;
        }
        // In process mode the third slot is workshop; the key always has four slots joined by
        // "|||", so keys from the two modes have the same shape.
        String ws = groupDimensions.contains("workshop") ? (isNotBlank(deptOrWsId) ? deptOrWsId : "*") : "*";
        String mat = groupDimensions.contains("productCode") ? (isNotBlank(matId) ? matId : "*") : "*";
        return org + "|||" + wc + "|||" + ws + "|||" + mat;
    }

    /** 向 Map 累加 BigDecimal（delta 不可为 null，结果为零时归一为 ZERO） */
    private void addBigDecimal(Map<String, Object> map, String key, BigDecimal delta) {
        // A null delta throws NullPointerException at once rather than leaving a partial sum, so
        // callers substitute zero first.
        Objects.requireNonNull(delta, "delta");
        Object existingObj = map.get(key);
        BigDecimal existing = (existingObj instanceof BigDecimal) ? (BigDecimal) existingObj : BigDecimal.ZERO;
        // The existing value counts as zero when absent or not a BigDecimal, and a zero result is
        // stored as BigDecimal.ZERO.
        map.put(key, normZero(existing.add(delta)));
    }

    /** String 是否非空且非空白 */
    private boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /** 累加到 Map（null 值忽略） */
    private void addToMap(Map<String, BigDecimal> map, String key, BigDecimal value) {
        // Null values are skipped, leaving the current total untouched; otherwise merge adds to
        // the existing value or stores the value when the key is absent.
        if (value == null) return;
        map.merge(key, value, BigDecimal::add);
    }

    /**
     * 按工序直取: 从 sfc_manftech 工序分录读取分组所需数据
     *
     * 过滤条件:
     *   billstatus = 'C'
     *   planfinishtime BETWEEN start AND end
     *   org IN (...)                          ← 组织过滤(如有)
     *   productionworkshop IN (deptIds)       ← 部门过滤(如有)
     *   oprentryentity.oprworkcenter IN (...) ← 工作中心过滤(如有)
     *   oprentryentity.oprworkshop IN (...)   ← 车间过滤(如有)
     */
    private List<Map<String, Object>> queryProcessTechDirect(
            Set<Long> orgIds, Date start, Date end,
            Set<Long> workCenterIds, Set<Long> workshopIds, Set<Long> deptIds) {
        // Returns one map per operation entry of sfc_manftech bills with status "C" whose header
        // planned finish is inside the inclusive range; optional filters are added only for
        // non-empty sets.
        List<Map<String, Object>> resultList = new ArrayList<>();
        QFilter filter = new QFilter(FIELD_TECH_STATUS, "=", "C")
                .and(FIELD_TECH_PLANFINISHTIME, ">=", start)
                .and(FIELD_TECH_PLANFINISHTIME, "<=", end);
        if (orgIds != null && !orgIds.isEmpty()) filter = filter.and(FIELD_TECH_ORG, "in", orgIds);
        if (deptIds != null && !deptIds.isEmpty()) filter = filter.and(FIELD_TECH_PRODUCTIONWORKSHOP, "in", deptIds);
        if (workCenterIds != null && !workCenterIds.isEmpty()) filter = filter.and(FIELD_TECH_ENTRY_WC, "in", workCenterIds);
        if (workshopIds != null && !workshopIds.isEmpty()) filter = filter.and(FIELD_TECH_ENTRY_WORKSHOP, "in", workshopIds);

        // Material comes from mftentryseq.materielmasterid while org, quantities, description and
        // times come from the operation entry or header, all under aliases that the callers read
        // back by name.
        String selectFields = "org AS orgId"
                + ",org.number AS orgNumber"
                + ",org.name AS orgName"
                + ",oprentryentity.oprworkcenter AS wcId"
                + ",oprentryentity.oprworkshop AS wsId"
                + ",oprentryentity.oprworkshop.number AS wsNumber"
                + ",oprentryentity.oprworkshop.name AS wsName"
                + ",oprentryentity.oprqty AS planQty"
                + ",oprentryentity.oprtotalqualifiedbaseqty AS qualifiedQty"
                + ",oprentryentity.oprtotaljunkbaseqty AS scrapQty"
                + ",oprentryentity.oprtotalreworkbaseqty AS reworkQty"
                + ",oprentryentity.oprrepairedbaseqty AS repairQty"
                + ",mftentryseq.materielmasterid AS matId"
                + ",mftentryseq.materielmasterid.number AS matNumber"
                + ",mftentryseq.materielmasterid.name AS matName"
                + ",oprentryentity.oprdescription AS oprDesc"
                // 工序分录计划/实际时间
                + ",oprentryentity.oprplanbegintime AS planStartTime"
                + ",oprentryentity.actualstarttime AS actualStartTime"
                + ",oprentryentity.actualcompletiontime AS actualEndTime"
                + ",oprentryentity.oprplanfinishtime AS planEndTime";

        // The DataSet is closed by try-with-resources; query errors are not caught here and reach
        // the caller's catch block.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "-processTechDirect",
                ENTITY_MFT_TECH, selectFields, filter.toArray(), null)) {
            for (Row row : ds) {
                Map<String, Object> item = new HashMap<String, Object>(18);
                item.put("orgId", row.getString("orgId"));
                item.put("orgNumber", row.getString("orgNumber"));
                item.put("orgName", row.getString("orgName"));
                item.put("wcId", row.getString("wcId"));
                item.put("wsId", row.getString("wsId"));
                item.put("wsNumber", row.getString("wsNumber"));
                item.put("wsName", row.getString("wsName"));
                item.put("planQty", row.getBigDecimal("planQty"));              // oprqty
                item.put("qualifiedQty", row.getBigDecimal("qualifiedQty"));    // oprtotalqualifiedbaseqty
                item.put("scrapQty", row.getBigDecimal("scrapQty"));            // oprtotaljunkbaseqty
                item.put("reworkQty", row.getBigDecimal("reworkQty"));          // oprtotalreworkbaseqty
                item.put("repairQty", row.getBigDecimal("repairQty"));          // oprrepairedbaseqty
                item.put("matId", row.getString("matId"));                      // mftentryseq.materielmasterid
                item.put("matNumber", row.getString("matNumber"));
                item.put("matName", row.getString("matName"));
                item.put("oprDesc", row.getString("oprDesc"));
                item.put("planStartTime", row.getDate("planStartTime"));        // oprplanbegintime
                item.put("actualStartTime", row.getDate("actualStartTime"));    // actualstarttime
                item.put("actualEndTime", row.getDate("actualEndTime"));        // actualcompletiontime
                item.put("planEndTime", row.getDate("planEndTime"));            // oprplanfinishtime
                resultList.add(item);
            }
        }
        return resultList;
    }

    /**
     * 向组累加数量（delta 不可为 null）
     */
    private void addGroupQty(Map<String, Object> group, String key, BigDecimal delta) {
        // Unlike addBigDecimal, zero sums are not normalized, so the result keeps the scale of its
        // operands; a null delta throws NullPointerException.
        Objects.requireNonNull(delta, "delta");
        Object existingObj = group.get(key);
        BigDecimal existing = (existingObj instanceof BigDecimal) ? (BigDecimal) existingObj : BigDecimal.ZERO;
        group.put(key, existing.add(delta));
    }

    /**
     * 按分录单位的数量转换为基本单位
     * 数量为 null 或 0 时返回 0；单位/物料缺失、单位相同或换算失败时返回原数量
     * @param qtyInUnit  按分录单位的数量
     * @param unitId     原始数量的单位ID(treeentryentity.unit)
     * @param baseunitId 基本单位ID(treeentryentity.baseunit)
     * @param materialId 物料ID
     */
    private BigDecimal convertToBaseUnit(BigDecimal qtyInUnit, Long unitId, Long baseunitId, Long materialId) {
        // Zero or null returns zero before any ids are checked, so an entry with no quantity never
        // calls the conversion service.
        if (qtyInUnit == null || qtyInUnit.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
        // Without all three ids the quantity is returned as is, and equal unit ids need no
        // conversion.
        if (unitId == null || baseunitId == null || materialId == null) return qtyInUnit;
        if (unitId.equals(baseunitId)) return qtyInUnit;
        try {
            // UnitConvertHelper.calculateNewQty receives the base unit id before the entry unit id
            // and a fresh StringBuilder; a null result also falls back to the input quantity.
            BigDecimal baseQty = UnitConvertHelper.calculateNewQty(
                    qtyInUnit, baseunitId, unitId, materialId, new StringBuilder());
            return baseQty != null ? baseQty : qtyInUnit;
        } catch (Exception e) {
            // A failed conversion is logged as a warning and the unconverted quantity is used, so
            // one bad unit setup does not fail the whole query.
            logger.warn("单位换算失败 qty=" + qtyInUnit + " unitId=" + unitId
                + " baseunitId=" + baseunitId + " matId=" + materialId + ": " + e.getMessage());
            return qtyInUnit;
        }
    }

    /**
     * 统计每个订单出现在多少个分组中: orderId → 分组数
     */
    private Map<Long, Integer> buildOrderGroupCount(Map<String, List<Long>> groupOrderIds) {
        // Counts distinct groups per order; order 7 listed under groups A and B gives 2, and
        // listing it twice under A still counts A once because keys collect in a set.
        Map<Long, Set<String>> orderGroupKeys = new HashMap<Long, Set<String>>(groupOrderIds.size());
        for (Map.Entry<String, List<Long>> entry : groupOrderIds.entrySet()) {
            String groupKey = entry.getKey();
            for (Long orderId : entry.getValue()) {
                orderGroupKeys.computeIfAbsent(orderId, k -> new HashSet<String>()).add(groupKey);
            }
        }
        Map<Long, Integer> result = new HashMap<Long, Integer>(orderGroupKeys.size());
        for (Map.Entry<Long, Set<String>> entry : orderGroupKeys.entrySet()) {
            result.put(entry.getKey(), entry.getValue().size());
        }
        return result;
    }

    // ============ 分页合并方法 ============

    /**
     * byOrder 模式分页结果: 分组 Map → 输出行
     */
    private List<Map<String, Object>> mergeByOrderPagedResult(List<Map<String, Object>> pageGroups) {
        // Maps internal snake_case group keys to the output display keys, copies the four quality
        // totals through nvl, and rounds plan, completed and WIP to two places half up.
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(pageGroups.size());
        for (Map<String, Object> g : pageGroups) {
            String orgNumber = getString(g, "org_number");
            String orgName = getString(g, "org_name");
            String wcNumber = getString(g, "wc_number");
            String wcName = getString(g, "wc_name");
            String deptNumber = getString(g, "dept_number");
            String deptName = getString(g, "dept_name");
            String matNumber = getString(g, "mat_number");
            String matName = getString(g, "mat_name");

            Map<String, Object> item = new LinkedHashMap<String, Object>(20);
            item.put("org", orgName);
            item.put("orgNum", orgNumber);
            item.put("workCenter", wcName);
            item.put("workCenterNum", wcNumber);
            item.put("dept", deptName);
            item.put("deptNum", deptNumber);
            item.put("material", matName);
            item.put("materialNum", matNumber);
            // byOrder 模式无车间
            item.put("workshop", "");
            item.put("workshopNum", "");
            item.put("qualifiedQty", nvl(g.get("qualified_qty")));
            item.put("scrapQty", nvl(g.get("scrap_qty")));
            item.put("reworkQty", nvl(g.get("rework_qty")));
            item.put("repairQty", nvl(g.get("repair_qty")));
            Object plObj = g.get("plan_qty"); BigDecimal planQty = (plObj instanceof BigDecimal) ? (BigDecimal) plObj : BigDecimal.ZERO;
            Object cmObj = g.get("completed_qty"); BigDecimal completedQty = (cmObj instanceof BigDecimal) ? (BigDecimal) cmObj : BigDecimal.ZERO;
            item.put("planQty", planQty.setScale(2, RoundingMode.HALF_UP));
            item.put("completedQty", completedQty.setScale(2, RoundingMode.HALF_UP));
            // 组级在制品数量 = 各分录在制品之和
            Object wiObj = g.get("wip_qty"); BigDecimal wipQty = (wiObj instanceof BigDecimal) ? (BigDecimal) wiObj : BigDecimal.ZERO;
            item.put("wipQty", wipQty.setScale(2, RoundingMode.HALF_UP));
            // 及时率计数器（computeRates 使用后移除）
            item.put("_onTimeStartCount", g.get("_onTimeStartCount"));
            item.put("_onTimeFinishCount", g.get("_onTimeFinishCount"));
            item.put("_totalEntryCount", g.get("_totalEntryCount"));

            resultList.add(item);
        }
        return resultList;
    }

    /**
     * byProcess 模式分页结果: 分组 Map → 输出行
     */
    private List<Map<String, Object>> mergeByProcessPagedResult(List<Map<String, Object>> pageGroups,
                                                                 Map<String, List<Long>> groupOrderIds,
                                                                 Map<Long, BigDecimal> completedQtyMap,
                                                                 Map<Long, BigDecimal> orderPlanQtyMap,
                                                                 Map<Long, Integer> orderGroupCount) {
        // 数量已在查询阶段按分组累加；groupOrderIds/completedQtyMap/orderPlanQtyMap/orderGroupCount 参数未使用
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(pageGroups.size());
        // Output rows carry the same display keys as order mode plus oprDesc, with department left
        // blank; the workshop number and name come from the group fields set during aggregation.
        for (Map<String, Object> g : pageGroups) {
            String orgNumber = getString(g, "org_number");
            String orgName = getString(g, "org_name");
            String wsNumber = getString(g, "ws_number");
            String wsName = getString(g, "ws_name");

            String wcNumber = getString(g, "wc_number");
            String wcName = getString(g, "wc_name");
            String matNumber = getString(g, "mat_number");
            String matName = getString(g, "mat_name");

            Map<String, Object> item = new LinkedHashMap<String, Object>(22);
            item.put("org", orgName);
            item.put("orgNum", orgNumber);
            item.put("workCenter", wcName);
            item.put("workCenterNum", wcNumber);
            // 按工序模式不提供部门
            item.put("dept", "");
            item.put("deptNum", "");
            item.put("material", matName);
            item.put("materialNum", matNumber);
            item.put("workshop", wsName);
            item.put("workshopNum", wsNumber);
            item.put("oprDesc", getString(g, "opr_desc"));
            // The quality totals are copied without rounding, while plan, completed and WIP below
            // are rounded to two places half up.
            item.put("qualifiedQty", nvl(g.get("qualified_qty")));
            item.put("scrapQty", nvl(g.get("scrap_qty")));
            item.put("reworkQty", nvl(g.get("rework_qty")));
            item.put("repairQty", nvl(g.get("repair_qty")));
            Object plObj = g.get("plan_qty"); BigDecimal planQty = (plObj instanceof BigDecimal) ? (BigDecimal) plObj : BigDecimal.ZERO;
            Object cmObj = g.get("completed_qty"); BigDecimal completedQty = (cmObj instanceof BigDecimal) ? (BigDecimal) cmObj : BigDecimal.ZERO;
            item.put("planQty", planQty.setScale(2, RoundingMode.HALF_UP));
            item.put("completedQty", completedQty.setScale(2, RoundingMode.HALF_UP));
            Object wiObj = g.get("wip_qty"); BigDecimal wipQty = (wiObj instanceof BigDecimal) ? (BigDecimal) wiObj : BigDecimal.ZERO;
            item.put("wipQty", wipQty.setScale(2, RoundingMode.HALF_UP));
            item.put("_onTimeStartCount", g.get("_onTimeStartCount"));
            item.put("_onTimeFinishCount", g.get("_onTimeFinishCount"));
            item.put("_totalEntryCount", g.get("_totalEntryCount"));
            resultList.add(item);
        }
        return resultList;
    }

    // ============ byProcess 图表查询方法 ============

    /**
     * 按订单ID查询任务单工序数据，并补充订单上的组织/部门/物料/工作中心
     */
    private List<Map<String, Object>> queryChartTechData(List<Long> orderIds, Set<Long> workCenterIds,
                                                          Set<Long> workshopIds) {
        // Runs two queries: first the orders with status "C" among orderIds, keeping the first
        // non-null org, department, material and work center seen per order; then their task
        // operation entries, optionally narrowed by work center and workshop. Each operation row
        // is returned with its order's values attached; an empty id list returns at once.
        List<Map<String, Object>> resultList = new ArrayList<>();
        if (orderIds.isEmpty()) return resultList;

        // 1. 查订单: 获取 orderId→orgId/deptId/matId/orderWcId 映射
        QFilter orderFilter = new QFilter(FIELD_ORDER_STATUS, "=", "C")
                .and(FIELD_ORDER_ID, "in", orderIds);
        String orderSelectFields = FIELD_ORDER_ID
                + ",org AS orgId"
                + ",treeentryentity.producedept AS deptId"
                + ",treeentryentity.materielmasterid AS matId"
                + ",treeentryentity.workcenter AS orderWcId";

        Map<Long, String> orderOrgMap = new HashMap<>();
        Map<Long, String> orderDeptMap = new HashMap<>();
        Map<Long, String> orderMatIdMap = new HashMap<>();
        Map<Long, String> orderWcIdMap = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "-chartOrderDept",
                ENTITY_MFT_ORDER, orderSelectFields, orderFilter.toArray(), null)) {
            for (Row row : ds) {
                Long orderId = row.getLong(FIELD_ORDER_ID);
                String orgId = row.getString("orgId");
                String deptId = row.getString("deptId");
                String matId = row.getString("matId");
                String orderWcId = row.getString("orderWcId");
                if (orderId != null) {
                    if (orgId != null) orderOrgMap.putIfAbsent(orderId, orgId);
                    if (deptId != null) orderDeptMap.putIfAbsent(orderId, deptId);
                    if (matId != null) orderMatIdMap.putIfAbsent(orderId, matId);
                    if (orderWcId != null) orderWcIdMap.putIfAbsent(orderId, orderWcId);
                }
            }
        }

        // 2. 查 sfc_manftech: manufactureorderid in orderIds
        List<String> orderIdStrs = longListToStringList(orderIds);
        // manufactureorderid is text, so the order ids are converted to strings for the in-filter.
        QFilter techFilter = new QFilter(FIELD_TECH_STATUS, "=", "C")
                .and(FIELD_TECH_ORDERID, "in", orderIdStrs);

        // 工序分录过滤: 工作中心 / 车间
        if (workCenterIds != null && !workCenterIds.isEmpty()) {
            techFilter = techFilter.and(FIELD_TECH_ENTRY_WC, "in", workCenterIds);
        }
        if (workshopIds != null && !workshopIds.isEmpty()) {
            techFilter = techFilter.and(FIELD_TECH_ENTRY_WORKSHOP, "in", workshopIds);
        }

        String techSelectFields = "manufactureorderid AS orderId"
                + ",oprentryentity.oprworkcenter AS wcId"
                + ",oprentryentity.oprworkshop AS wsId"
                + ",oprentryentity.oprqty AS planQty"
                + ",oprentryentity.oprtotalqualifiedbaseqty AS qualifiedQty"
                + ",oprentryentity.oprtotaljunkbaseqty AS scrapQty"
                + ",oprentryentity.oprtotalreworkbaseqty AS reworkQty"
                + ",oprentryentity.oprrepairedbaseqty AS repairQty";

        try (DataSet techDs = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "-chartTechData",
                ENTITY_MFT_TECH, techSelectFields, techFilter.toArray(), null)) {
            for (Row row : techDs) {
                Map<String, Object> item = new HashMap<String, Object>(11);
                String orderIdStr = row.getString("orderId");
                if (orderIdStr == null || orderIdStr.isEmpty()) continue;
                // Rows without an order id are skipped; a non-numeric value throws
                // NumberFormatException, which is not caught here.
                Long orderId = Long.parseLong(orderIdStr);
                item.put("orderId", orderId);
                // Orders missing from the first query, or lacking a value, get empty strings so
                // later key building treats them as blank.
                item.put("orgId", orderOrgMap.getOrDefault(orderId, ""));
                item.put("wcId", row.getString("wcId"));
                item.put("wsId", row.getString("wsId"));
                item.put("deptId", orderDeptMap.getOrDefault(orderId, ""));
                item.put("matId", orderMatIdMap.getOrDefault(orderId, ""));
                item.put("orderWcId", orderWcIdMap.getOrDefault(orderId, ""));
                item.put("planQty", row.getBigDecimal("planQty"));
                item.put("qualifiedQty", row.getBigDecimal("qualifiedQty"));
                item.put("scrapQty", row.getBigDecimal("scrapQty"));
                item.put("reworkQty", row.getBigDecimal("reworkQty"));
                item.put("repairQty", row.getBigDecimal("repairQty"));
                resultList.add(item);
            }
        }
        return resultList;
    }

    // ============ 通用方法 ============

    /**
     * 解析基础资料: 字符串 ID → {number, name}
     * null / 空 / "0" / 加载失败: {"", ""}
     *
     * @param entityNumber 实体编号
     * @param id 基础资料 ID 字符串
     * @param cache 同次调用内的缓存
     */
    private String[] resolveBaseDataNames(String entityNumber, String id, Map<String, String[]> cache) {
        // A blank id or "0" returns empty number and name without a lookup and without touching
        // the cache.
        if (id == null || id.trim().isEmpty() || "0".equals(id.trim())) {
            return new String[]{"", ""};
        }
        // Cached answers include failures, so a missing or failing id is loaded at most once per
        // cache.
        if (cache.containsKey(id)) return cache.get(id);
        try {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    Long.valueOf(Long.parseLong(id)), entityNumber);
            if (obj != null) {
                String number = obj.getString("number");
                String name = obj.getString("name");
                String[] result = new String[]{number != null ? number : "", name != null ? name : ""};
                cache.put(id, result);
                return result;
            }
        } catch (Exception e) {
            logger.warn("resolveBaseDataNames failed for entity={} id={}: {}", entityNumber, id, e.getMessage());
        }
        String[] result = new String[]{"", ""};
        cache.put(id, result);
        return result;
    }

    /**
     * 由工作中心解析车间 {number, name}
     * 优先取车间设置的 workshoporg，其次取车间设置自身的编码/名称；均失败返回 {"", ""}
     */
    private String[] resolveWorkshopFromWorkCenter(String wcId, Map<String, String[]> wsCache) {
        // Returns the workshop for a work center as number and name: the workshoporg of its
        // workshop setup first, then the setup's own number and name, else empty strings. Blank or
        // "0" ids return empty without a lookup.
        if (wcId == null || wcId.trim().isEmpty() || "0".equals(wcId.trim())) {
            return new String[]{"", ""};
        }
        try {
            // The "wc_" prefix keeps these entries apart from plain-id entries if a cache is
            // shared with resolveBaseDataNames; a null cache just disables caching.
            String cacheKey = "wc_" + wcId;
            if (wsCache != null && wsCache.containsKey(cacheKey)) {
                return wsCache.get(cacheKey);
            }
            DynamicObject wc = BusinessDataServiceHelper.loadSingle(
                    Long.valueOf(Long.parseLong(wcId)), "mpdm_workcentre");
            // A missing work center returns empty strings and is not cached, so it is looked up
            // again next time.
            if (wc == null) return new String[]{"", ""};

            DynamicObject wsSetup = wc.getDynamicObject("workshop");
            if (wsSetup != null) {
                String[] result = resolveFromWorkshopOrg(wsSetup);
                if (result != null) {
                    if (wsCache != null) wsCache.put(cacheKey, result);
                    return result;
                }
                // workshoporg 不可用时回退到车间设置自身字段
                String wsNumber = wsSetup.getString("number");
                String wsName = wsSetup.getString("name");
                if (wsNumber != null && !wsNumber.isEmpty()) {
                    String[] result2 = new String[]{wsNumber, wsName != null ? wsName : ""};
                    if (wsCache != null) wsCache.put(cacheKey, result2);
                    return result2;
                }
            }
        } catch (Exception e) {
            logger.error("resolveWorkshopFromWorkCenter EXCEPTION: " + e.getMessage(), e);
        }
        return new String[]{"", ""};
    }

    /**
     * 加载车间设置(mpdm_workshopsetup)，取其 workshoporg 的 {number, name}
     * 失败返回 null
     */
    private String[] resolveFromWorkshopOrg(DynamicObject wsSetup) {
        try {
            // Loads mpdm_workshopsetup again by the id of the referenced setup and reads
            // workshoporg from the loaded record; a null or zero id returns null at once.
            Long wsId = wsSetup.getLong("id");
            if (wsId == null || wsId == 0L) return null;
            DynamicObject fullWsSetup = BusinessDataServiceHelper.loadSingle(wsId, "mpdm_workshopsetup");
            if (fullWsSetup == null) return null;
            DynamicObject org = fullWsSetup.getDynamicObject("workshoporg");
            if (org == null) return null;
            String number = org.getString("number");
            String name = org.getString("name");
            // An org without a number returns null so the caller can fall back to the setup's own
            // number and name.
            if (number == null || number.isEmpty()) return null;
            return new String[]{number, name != null ? name : ""};
        } catch (Exception e) {
            // Errors are logged and turned into null, which the caller treats the same as an org
            // that is not set.
            logger.error("resolveFromWorkshopOrg failed: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 内存过滤: 按工作中心 + 部门过滤订单记录
     */
    private List<Map<String, Object>> filterOrderListInMemory(List<Map<String, Object>> orderList,
                                                   Set<Long> workCenterIds, Set<Long> deptIds) {
        // With both filters empty the input list itself is returned rather than a copy, so changes
        // to the result also change the input.
        if ((workCenterIds == null || workCenterIds.isEmpty())
                && (deptIds == null || deptIds.isEmpty())) {
            return orderList;
        }
        List<Map<String, Object>> filtered = new ArrayList<>(orderList.size());
        for (Map<String, Object> row : orderList) {
            boolean match = true;
            if (workCenterIds != null && !workCenterIds.isEmpty()) {
                // Ids are read by full field path and parsed with toLong; a blank or non-numeric
                // id becomes null, which contains never matches, so that row is dropped.
                if (!workCenterIds.contains(toLong(getString(row, FIELD_ORDER_ENTRY_WC)))) {
                    match = false;
                }
            }
            if (deptIds != null && !deptIds.isEmpty()) {
                if (!deptIds.contains(toLong(getString(row, FIELD_ORDER_ENTRY_PRODUCEDEPT)))) {
                    match = false;
                }
            }
            // A row is kept only when it passes every filter that is set.
            if (match) filtered.add(row);
        }
        return filtered;
    }

    /** 解析 yyyy-MM-dd 日期，失败返回 null */
    private Date parseDate(String dateStr) {
        try {
            // A new formatter is built per call because SimpleDateFormat keeps mutable state;
            // non-lenient parsing rejects values such as month 13 or day 32 instead of rolling
            // them over.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setLenient(false);
            return sdf.parse(dateStr);
        } catch (Exception e) {
            return null;
        }
    }

    /** 解析 yyyy-MM-dd 并设置为当天结束时间 23:59:59，失败返回 null */
    private Date parseDateEnd(String dateStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setLenient(false);
            // Appends the last second of the day before parsing, so the end bound includes
            // everything up to 23:59:59 of that date.
            String endDate = dateStr.trim() + " 23:59:59";
            return sdf.parse(endDate);
        } catch (Exception e) {
            return null;
        }
    }

    /** 从 Map 取 String（null → ""） */
    private String getString(Map<String, Object> map, String key) {
        // Never returns null, so callers can use the result in compareTo and string joins without
        // null checks.
        Object val = map.get(key);
        return val != null ? val.toString() : "";
    }

    /** String → Long，空或非数字返回 null */
    private Long toLong(String val) {
        // Blank or non-numeric text gives null rather than throwing.
        if (val == null || val.isEmpty()) return null;
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Long list → String list (pom_mftstock.orderid 为文本字段) */
    private List<String> longListToStringList(List<Long> ids) {
        // Keeps list order; a null element would throw NullPointerException on toString.
        List<String> strs = new ArrayList<>(ids.size());
        for (Long id : ids) strs.add(id.toString());
        return strs;
    }

    /** Long set → String array */
    private String[] longSetToStringArray(Set<Long> ids) {
        // Array order follows the set's iteration order, which HashSet does not define.
        String[] arr = new String[ids.size()];
        int i = 0;
        for (Long id : ids) arr[i++] = id.toString();
        return arr;
    }

    // ============ 空结果构建 ============

    private Map<String, Object> buildPagedEmptyResult(int total) {
        // Always reports page 1 and size 20 whatever the request asked for, so callers can render
        // an empty page without echoing their own values.
        Map<String, Object> response = new LinkedHashMap<String, Object>(8);
        response.put("data", new ArrayList<>(0));
        response.put("total", total);
        response.put("pageNo", 1);
        response.put("pageSize", 20);
        return response;
    }

    // ============ 参数提取 helper ============

    private String getStringParam(Map<String, Object> params, String key) {
        // A present key with a null value also gives null; any non-null value is turned into text
        // through toString.
        if (params == null || !params.containsKey(key)) return null;
        Object val = params.get(key);
        return val != null ? val.toString() : null;
    }

    @SuppressWarnings("unchecked")
    private List<String> getListParam(Map<String, Object> params, String key) {
        // A List is cast without checking its elements, so a list holding non-strings fails only
        // when an element is used as a String; a non-empty string becomes a one-item list, and an
        // empty string or any other type gives null.
        if (params == null || !params.containsKey(key)) return null;
        Object val = params.get(key);
        if (val instanceof List) {
            return (List<String>) val;
        } else if (val instanceof String) {
            String str = (String) val;
            if (str.isEmpty()) return null;
            List<String> list = new ArrayList<String>(1);
            list.add(str);
            return list;
        }
        return null;
    }

    /**
     * 从 Map 提取 List<?> → Set<Long>（兼容 Number / 数字字符串，无法转换的项跳过）
     * 无有效值时返回 null
     */
    private Set<Long> getLongSetParam(Map<String, Object> params, String key) {
        // A missing key, a non-list value or an empty list gives null.
        if (params == null || !params.containsKey(key)) return null;
        Object val = params.get(key);
        if (!(val instanceof List)) return null;
        List<?> list = (List<?>) val;
        if (list.isEmpty()) return null;
        // Initial capacity keeps the set under its default load factor for the list size, with 16
        // as the floor; 30 items give 30 divided by 0.75 plus 1, which is 41.
        Set<Long> ids = new HashSet<Long>(Math.max((int) (list.size() / 0.75f) + 1, 16));
        for (Object item : list) {
            if (item == null) continue;
            // Numbers are narrowed with longValue, so 12.7 becomes 12; other items are parsed from
            // their text, and items that fail to parse are logged and skipped, so ["5", 7, "x",
            // null] gives {5, 7}.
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
        // A list whose items were all null or unparseable gives null, the same result as an absent
        // key.
        return ids.isEmpty() ? null : ids;
    }

    /**
     * 判断某筛选项是否"显式传了但集合为空"
     * key 不存在 = 不过滤
     * key 存在且集合为空 = 明确空结果，不应退化为全量
     */
    private boolean isFilterExplicitlyEmpty(Map<String, Object> params, String key, Set<Long> ids) {
        // Because getLongSetParam returns null for an empty list and for a list of unusable items,
        // a present key with [] or ["abc"] both count as explicitly empty and force an empty
        // result; params must be non-null.
        return params.containsKey(key) && (ids == null || ids.isEmpty());
    }

}
