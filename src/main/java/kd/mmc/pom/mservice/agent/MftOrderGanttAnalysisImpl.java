/*
 * Builds a Gantt-style delay analysis of manufacturing order entries within a planned-finish date
 * window. It returns delay cards, a chart date range, one page of rows, and each row's routing
 * steps. The public analyze method reads the request map and then takes one of two paths. The
 * default path filters order entries by their planned end time through raw SQL over the header,
 * entry and entry-extension tables. In byProcess mode it first collects entry IDs from routing
 * steps whose planned finish falls in the window. Both paths page entry IDs in SQL with the same
 * status-then-bill-number order, load the page through the ORM query helper, attach routing steps
 * by order ID, classify each entry with evaluateOrderStatus and sort again in memory. Cards, the
 * chart range and the average delay are produced only for the first page, and every failure
 * becomes a map holding a single error key.
 */
package kd.mmc.pom.mservice.agent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.mservice.api.agent.IMftOrderGanttAnalysisService;

/**
 * 生产工单甘特图分析服务实现类。
 * <p>
 * 支持两种计算模式：
 * - 默认：按生产工单分录的计划完工日期筛选，卡片、日期范围、总数和分页通过 SQL 统计；
 * - byProcess：按工艺路线工序的计划完工日期筛选出分录，再按分录查询工单数据。
 * <p>
 * 返回卡片统计（延期率、延期数、平均延期天数）、甘特图数据和明细列表。
 * <p>
 * 已完成工单延期规则：fendworktime > fplanendtime 才算延期。
 */
public class MftOrderGanttAnalysisImpl implements IMftOrderGanttAnalysisService {

    private static final Log logger = LogFactory.getLog(MftOrderGanttAnalysisImpl.class);

    /**
     * Each DataSet opened in this class is named with this prefix plus a per-query suffix such as
     * -orders, -cards or -paginatedIds, so the query names stay distinct from one another.
     */
    private static final String DS_PREFIX = "MftOrderGanttAnalysisImpl";

    // ======================== 常量定义 ========================

    /** pom_mftorder 实体名 */
    private static final String ENTITY_MFT_ORDER = "pom_mftorder";

    /** sfc_manftech 实体名 */
    private static final String ENTITY_MFT_TECH = "sfc_manftech";

    /** 任务状态：A-Ready(未开工) */
    private static final String TASK_STATUS_NOT_START = "A";

    /** 任务状态：B-In Progress(已开工在制) */
    private static final String TASK_STATUS_STARTED = "B";

    /** 任务状态：C-Complete(已完工) */
    private static final String TASK_STATUS_FINISHED = "C";

    /** 任务状态：D-部分完工在制 */
    private static final String TASK_STATUS_PART_FINISHED = "D";

    /** 状态颜色：蓝色(进行中) */
    private static final String COLOR_BLUE = "blue";

    /** 状态颜色：绿色(完成) */
    private static final String COLOR_GREEN = "green";

    /** 状态颜色：灰色(未开始) */
    private static final String COLOR_GRAY = "gray";

    /** 状态颜色：红色(延期) */
    private static final String COLOR_RED = "red";

    /** 状态颜色：橙色(轻度延期) */
    private static final String COLOR_ORANGE = "orange";

    /** 日期格式 */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /** 排序权重：已延期最高 */
    private static final int SORT_DELAYED = 0;

    /** 排序权重：未开始 */
    private static final int SORT_NOT_STARTED = 1;

    /** 排序权重：在途（蓝色） */
    private static final int SORT_IN_PROGRESS = 2;

    /** 排序权重：已完工（绿色） */
    private static final int SORT_COMPLETED = 3;

    /** 计算模式：按生产工序 */
    private static final String CALC_MODE_BY_PROCESS = "byProcess";

    // ======================== 公共方法 ========================

    @Override
    public Map<String, Object> analyze(Map<String, Object> params) {
        // 1. 获取参数
        Set<Long> orgIds = getLongSetParam(params, "orgId");
        // Both dates are needed in practice. A missing value reaches sdf.parse as null, which the
        // JDK rejects with a NullPointerException, so it ends up in the generic Exception handler
        // rather than the ParseException one.
        String dateFrom = getStringParam(params, "dateFrom");
        String dateTo = getStringParam(params, "dateTo");

        // Each multi-select filter comes back null when it is absent, not a List, empty, or holds
        // no parseable number. Null means the dimension is not filtered at all.
        Set<Long> workCenterIds = getLongSetParam(params, "workCenterId");
        Set<Long> departmentIds = getLongSetParam(params, "deptId");
        Set<Long> workshopIds = getLongSetParam(params, "workshopId");
        Integer pageNo = getIntegerParam(params, "pageNo");
        Integer pageSize = getIntegerParam(params, "pageSize");
        String calcMode = getStringParam(params, "calcMode");
        // The comparison ignores case, and any other value, including a missing calcMode, selects
        // the default entry-date mode.
        boolean isByProcess = CALC_MODE_BY_PROCESS.equalsIgnoreCase(calcMode);

        try {
            // 2. 日期解析
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            // Both bounds are parsed in the JVM default time zone. SimpleDateFormat is lenient by
            // default, so an out-of-range day rolls into the next month instead of failing. Only
            // text that does not fit the pattern raises ParseException.
            Date startDate = sdf.parse(dateFrom);
            Date endDate = sdf.parse(dateTo);
            // dateTo 包含整天：将 endDate 设为当天 23:59:59.999, 使当天所有毫秒级时间都被包含
            Calendar cal = Calendar.getInstance();
            cal.setTime(endDate);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            // The start stays at midnight of dateFrom, so the window covers dateFrom 00:00:00.000
            // through dateTo 23:59:59.999.
            Date endDateInclusive = cal.getTime();
            // today is local midnight. The same instance is handed to status classification, day
            // counts and the average-delay query, so these agree with each other within one
            // request.
            Date today = getTodayDate();
            // Page numbers start at 1, and a missing or non-positive page or size falls back to
            // page 1 and 1000 rows. Example: page 3 with size 50 gives offset 100, so the page
            // holds row numbers 101 to 150.
            int page = (pageNo != null && pageNo > 0) ? pageNo : 1;
            int size = (pageSize != null && pageSize > 0) ? pageSize : 1000;
            int offset = (page - 1) * size;

            // The byProcess branch returns here and never uses the order filters built below. It
            // applies the raw ID sets to the routing entity instead.
            if (isByProcess) {
                // 按工序模式：从工艺路线工序视角查询，然后关联获取工单数据
                return analyzeByProcess(orgIds, dateFrom, dateTo, startDate, endDateInclusive,
                        workCenterIds, departmentIds, workshopIds, page, size, offset, today);
            }

            // 3. 构建公共过滤条件（不限制任务状态）
            // - 日期范围：按分录计划完工日期筛
            List<QFilter> orderFilters = new ArrayList<QFilter>(6);
            // These QFilters are not sent to the ORM as a whole. buildBaseWhereSQL turns the two
            // planendtime filters back into SQL literals and resolves org, workcenter and
            // producedept into an order ID list through a separate ORM query, and workcenter and
            // producedept also into an entry ID list.
            orderFilters.add(new QFilter("billstatus", "=", "C"));
            orderFilters.add(new QFilter("treeentryentity.planendtime", ">=", startDate));
            orderFilters.add(new QFilter("treeentryentity.planendtime", "<=", endDateInclusive));
            if (orgIds != null && !orgIds.isEmpty()) {
                orderFilters.add(new QFilter("org", "in", orgIds));
            }
            if (workCenterIds != null && !workCenterIds.isEmpty()) {
                orderFilters.add(new QFilter("treeentryentity.workcenter", "in", workCenterIds));
            }
            if (departmentIds != null && !departmentIds.isEmpty()) {
                orderFilters.add(new QFilter("treeentryentity.producedept", "in", departmentIds));
            }

            // 4. 提前查询车间筛选命中的工单 ID
            Set<Long> filteredOrderIdsByWorkshop = null;
            // Workshop is stored on routing steps, not on the order, so it is resolved to order
            // IDs first. An empty match ends the request with the standard empty result before any
            // SQL is built.
            if (workshopIds != null && !workshopIds.isEmpty()) {
                filteredOrderIdsByWorkshop = queryOrderIdsByWorkshop(workshopIds);
                if (filteredOrderIdsByWorkshop.isEmpty()) {
                    return buildEmptyResult();
                }
            }

            // 5. 构建 SQL 基础条件
            DBRoute scmRoute = new DBRoute("scm");
            // The same WHERE text is reused by the cards, range, count, page and average-delay
            // queries, so all of them see exactly the same set of entries.
            String baseWhere = buildBaseWhereSQL(orderFilters.toArray(new QFilter[0]), filteredOrderIdsByWorkshop);

            // 卡片、甘特图日期范围和总数只在第一页查询
            Map<String, Object> cards = null;
            Map<String, Object> dateRange = null;
            int totalCount = 0;

            // On later pages cards and dateRange stay null and totalCount stays 0. Only the first
            // page's response therefore carries real cards, a real ganttTotal and the chart
            // bounds.
            if (page == 1) {
                // 卡片：SQL 全量统计
                cards = queryCardsBySQL(scmRoute, baseWhere);
                // 甘特图日期范围：MIN/MAX 计划开工/计划完工
                dateRange = queryDateRangeBySQL(scmRoute, baseWhere);
                // 总行数：SQL COUNT（按分录计数）
                totalCount = queryTotalCountBySQL(scmRoute, baseWhere);
                // A zero count on the first page skips the paging query and every later step.
                if (totalCount == 0) {
                    return buildEmptyResult();
                }
            }

            // 分页：仅查分录 ID 用于分页，再用分录 ID 查完整数据（头+分录）
            List<Long> pageEntryIds = queryPaginatedEntryIds(scmRoute, baseWhere, size, offset);
            // An empty page with a positive total means the offset ran past the last row. The
            // response still keeps whatever cards, total and range were computed.
            if (pageEntryIds.isEmpty()) {
                Map<String, Object> emptyResult = new LinkedHashMap<>(8);
                emptyResult.put("cards", cards != null ? cards : new LinkedHashMap<String, Object>(8));
                emptyResult.put("ganttData", new ArrayList<Map<String, Object>>(0));
                emptyResult.put("detailList", new ArrayList<Map<String, Object>>(0));
                emptyResult.put("ganttTotal", totalCount);
                emptyResult.put("ganttDateMin", dateRange != null ? dateRange.get("minDate") : null);
                emptyResult.put("ganttDateMax", dateRange != null ? dateRange.get("maxDate") : null);
                return emptyResult;
            }

            //只查当前页的分录，并获取关联的头ID
            Set<Long> entryIdSet = new HashSet<>(pageEntryIds);
            // Filtering on the entry ID makes the ORM return exactly one row per entry of this
            // page, each one carrying its header fields.
            QFilter entryFilter = new QFilter("treeentryentity.id", "in", entryIdSet);
            List<Map<String, Object>> orderList = queryMftOrdersByIds(new QFilter[]{entryFilter});

            // 6. 用分录返回的头ID批量查询工序段
            Set<Long> orderIdSet = new HashSet<>(Math.max((int) (orderList.size() / 0.75f) + 1, 16));
            for (Map<String, Object> order : orderList) {
                orderIdSet.add((Long) order.get("orderId"));
            }
            // Steps are keyed by order ID, so every entry of the same order receives the same step
            // list.
            Map<Long, List<Map<String, Object>>> processMap = queryProcessesByOrderIds(orderIdSet);

            // 7. 组装结果
            List<Map<String, Object>> ganttList = new ArrayList<Map<String, Object>>(orderList.size());
            List<Map<String, Object>> detailList = new ArrayList<Map<String, Object>>(orderList.size());
            // Both output lists are filled in one pass, holding one gantt row and one detail row
            // per entry in matching order before sorting.
            assembleGanttAndDetail(orderList, processMap, today, ganttList, detailList);

            // 8. 排序
            ganttList.sort(orderStatusComparator);
            detailList.sort(orderStatusComparator);

            // 9. 第一页时计算平均延迟天数
            if (cards != null) {
                // The average covers every delayed entry in the filtered set, not just this page.
                // It is rounded to one decimal place: 2.35 becomes Math.round(23.5) = 24, which is
                // 2.4.
                double avgDelayDays = computeGlobalAvgDelayDays(scmRoute, baseWhere, today);
                cards.put("avgDelayDays", Math.round(avgDelayDays * 10.0) / 10.0);
            }

            // 10. 构建返回结果
            Map<String, Object> result = new LinkedHashMap<>(8);
            result.put("cards", cards != null ? cards : new LinkedHashMap<String, Object>(8));
            result.put("ganttData", ganttList);
            result.put("detailList", detailList);
            result.put("ganttTotal", totalCount);
            result.put("ganttDateMin", dateRange != null ? dateRange.get("minDate") : null);
            result.put("ganttDateMax", dateRange != null ? dateRange.get("maxDate") : null);

            return result;
        } catch (ParseException e) {
            // Only text that does not fit yyyy-MM-dd reaches this handler. The response then holds
            // nothing but the localized message under the error key.
            logger.error("日期解析失败: dateFrom=%s, dateTo=%s", dateFrom, dateTo, e);
            Map<String, Object> errResult = new LinkedHashMap<>(4);
            errResult.put("error", ResManager.loadKDString("日期格式错误，请使用yyyy-MM-dd格式", "MftOrderGanttAnalysisImpl_5", "mmc-pom-mservice"));
            return errResult;
        } catch (Exception e) {
            // Every other failure is logged with its stack trace. This includes database errors
            // and a missing date. The exception message is embedded in the localized text.
            logger.error("甘特图分析查询异常", e);
            Map<String, Object> errResult = new LinkedHashMap<>(4);
            errResult.put("error", String.format(ResManager.loadKDString("查询异常：%1$s", "MftOrderGanttAnalysisImpl_6", "mmc-pom-mservice"), e.getMessage()));
            return errResult;
        }
    }

    // ======================== JPA 查询 ========================

    /**
     * 查询生产工单头+分录，返回分录的计划/实际开完工时间、数量、物料和工作中心。
     * <p>
     * 使用 try-with-resources 确保 DataSet 资源释放。
     */
    private List<Map<String, Object>> queryMftOrdersByIds(QFilter[] filters) {
        // The aliases become the row keys read below. materielmasterid and workcenter are also
        // selected bare, but only their number and name aliases are copied into the map.
        String selectFields = "id AS orderId,"
                + "treeentryentity.id AS entryId,"
                + "billno AS orderNumber,"
                + "treeentryentity.taskstatus AS taskStatus,"
                + "treeentryentity.planbegintime AS planStartDate,"
                + "treeentryentity.planendtime AS planEndDate,"
                + "treeentryentity.startworktime AS actualStartDate,"
                + "treeentryentity.endworktime AS actualEndDate,"
                + "treeentryentity.baseqty AS baseQty,"
                + "treeentryentity.quainwaqty AS completedQty,"
                + "treeentryentity.materielmasterid,"
                + "treeentryentity.materielmasterid.number AS materialNumber,"
                + "treeentryentity.materielmasterid.name AS materialName,"
                + "treeentryentity.workcenter,"
                + "treeentryentity.workcenter.number AS workCenterNumber,"
                + "treeentryentity.workcenter.name AS workCenterName";

        List<Map<String, Object>> resultList = new ArrayList<>(64);
        // The DataSet is closed by try-with-resources even when reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-orders", ENTITY_MFT_ORDER, selectFields, filters, null)) {
            for (Row row : ds) {
                Map<String, Object> item = new HashMap<>(16);

                item.put("orderId", row.getLong("orderId"));
                item.put("orderNumber", row.getString("orderNumber"));
                item.put("entryId", row.getLong("entryId"));
                item.put("taskStatus", row.getString("taskStatus"));
                item.put("planStartDate", row.getDate("planStartDate"));
                item.put("planEndDate", row.getDate("planEndDate"));
                item.put("actualStartDate", row.getDate("actualStartDate"));
                item.put("actualEndDate", row.getDate("actualEndDate"));
                item.put("baseQty", row.getBigDecimal("baseQty"));
                item.put("completedQty", row.getBigDecimal("completedQty"));
                item.put("materialNumber", row.getString("materialNumber"));
                item.put("materialName", row.getString("materialName"));
                // productName prefers the material name and falls back to the material number when
                // the name is null or empty.
                item.put("productName", nvl(row.getString("materialName"), row.getString("materialNumber")));
                item.put("workCenterNumber", row.getString("workCenterNumber"));
                item.put("workCenterName", row.getString("workCenterName"));

                resultList.add(item);
            }
        }
        return resultList;
    }

    /**
     * 构建基础WHERE子句（SQL版本）
     * <p>
     * 表别名：f=工单头表, e=分录表, ee=分录扩展表
     */
    private String buildBaseWhereSQL(QFilter[] filters, Set<Long> workshopOrderIds) {
        StringBuilder sb = new StringBuilder();
        // Aliases: f is the order header, e the entry and ee the entry extension. The billstatus
        // condition is written here directly and is not read from the filters.
        sb.append("f.fbillstatus = 'C'");

        // 解析 QFilter 中的日期条件
        for (QFilter f : filters) {
            String field = f.getProperty();
            // Only the two planendtime filters become SQL date conditions. Org, workcenter and
            // producedept are handled by the loop below, and any other property is dropped,
            // including the billstatus filter built by analyze.
            if ("treeentryentity.planendtime".equals(field) && f.getCP() == ">=") {
                // Dates are written as quoted yyyy-MM-dd HH:mm:ss literals, so the inclusive end
                // is written as 23:59:59 and its milliseconds are dropped.
                sb.append(" AND e.fplanendtime >= ").append(formatSQLDate((Date) f.getValue()));
            } else if ("treeentryentity.planendtime".equals(field) && f.getCP() == "<=") {
                sb.append(" AND e.fplanendtime <= ").append(formatSQLDate((Date) f.getValue()));
            }
        }

        // 额外筛选器（生产组织、工作中心、生产部门）：先用JPA查出匹配的工单ID，再与车间命中的工单ID取交集
        List<QFilter> extraFilters = new ArrayList<>(3);
        List<QFilter> entryFilters = new ArrayList<>(2);
        for (QFilter f : filters) {
            String field = f.getProperty();
            if ("org".equals(field) || "treeentryentity.workcenter".equals(field) || "treeentryentity.producedept".equals(field)) {
                extraFilters.add(f);
            }
            if ("treeentryentity.workcenter".equals(field) || "treeentryentity.producedept".equals(field)) {
                entryFilters.add(f);
            }
        }

        // Org, work center and department are applied as an order ID list rather than as SQL
        // columns, giving text such as f.fid IN (11,12,13). When neither extra filters nor
        // workshop IDs exist, no ID condition is added.
        if (!extraFilters.isEmpty() || (workshopOrderIds != null && !workshopOrderIds.isEmpty())) {
            Set<Long> extraOrderIds = resolveOrderIdsByFilters(extraFilters, workshopOrderIds);
            if (extraOrderIds.isEmpty()) {
                // 1=0 keeps the WHERE text valid while every query built from it returns no rows.
                sb.append(" AND 1=0"); // 无匹配，返回空
            } else {
                sb.append(" AND f.fid IN (");
                int i = 0;
                for (Long id : extraOrderIds) {
                    if (i > 0) sb.append(",");
                    sb.append(id);
                    i++;
                }
                sb.append(")");
            }
        }

        // Work center and department are entry fields, so only the entries that match them are
        // kept, not every entry of an order that has one matching entry.
        if (!entryFilters.isEmpty()) {
            Set<Long> entryIds = new HashSet<>(16);
            try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-resolveEntryIds", ENTITY_MFT_ORDER,
                    "treeentryentity.id AS entryId", entryFilters.toArray(new QFilter[0]), null)) {
                for (Row row : ds) {
                    entryIds.add(row.getLong("entryId"));
                }
            }
            sb.append(entryIds.isEmpty() ? " AND 1=0" : " AND e.fentryid IN (" + joinLongsForSQL(entryIds) + ")");
        }

        return sb.toString();
    }

    /**
     * 通过JPA查询匹配额外筛选条件（生产组织/工作中心/生产部门）的工单ID。
     * workshopOrderIds 由调用方提前查询好，在此处与其余工单ID取交集。
     */
    private Set<Long> resolveOrderIdsByFilters(List<QFilter> extraFilters, Set<Long> workshopOrderIds) {
        Set<Long> idSet = new HashSet<>(16);
        boolean hasExtraFilters = !extraFilters.isEmpty();
        // QFilter 查询（org/workcenter/producedept）—— 查头表
        if (hasExtraFilters) {
            // The billstatus filter is appended to the list passed in, so the caller's list grows
            // by one element.
            extraFilters.add(new QFilter("billstatus", "=", "C"));
            QFilter[] filterArray = extraFilters.toArray(new QFilter[0]);

            // Only order header IDs are read. Entry-level filters are evaluated by the ORM, and
            // the result is a set of order IDs.
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    DS_PREFIX + "-resolveIds", ENTITY_MFT_ORDER, "id AS orderId", filterArray, null)) {
                for (Row row : ds) {
                    Long orderId = row.getLong("orderId");
                    if (orderId != null) {
                        idSet.add(orderId);
                    }
                }
            }
        }

        // 车间命中的工单ID：无其他筛选器时直接使用，否则取交集
        if (workshopOrderIds != null && !workshopOrderIds.isEmpty()) {
            if (!hasExtraFilters) {
                // With no other filters the workshop set itself is returned, so the caller
                // receives the same Set instance it passed in.
                idSet = workshopOrderIds;
            } else {
                // Orders must match both sources. For example, {1,2,3} against workshop {2,3,9}
                // leaves {2,3}.
                idSet.retainAll(workshopOrderIds);
            }
        }

        return idSet;
    }

    /**
     * 将日期格式化为 SQL 日期字面量
     */
    private String formatSQLDate(Date date) {
        // A null date becomes the bare SQL word NULL. Under SQL rules, comparing a column with
        // NULL matches no row.
        if (date == null) return "NULL";
        // A new formatter is created for each call because SimpleDateFormat keeps mutable state.
        // The JVM default time zone applies.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "'" + sdf.format(date) + "'";
    }

    /**
     * 通过 SQL 全量统计查询卡片。
     * <p>
     * 统计口径：
     * - totalOrders：分录行总数
     * - delayedOrders：
     *   条件1：未开工/在制且 planEndDate &lt; today
     *   条件2：已完工且 actualEndDate &gt; planEndDate
     */
    private Map<String, Object> queryCardsBySQL(DBRoute route, String baseWhere) {
        // todayStr holds only the date, so the database compares planned end times with midnight
        // of today. An entry due at any hour today is not counted as delayed yet.
        String todayStr = new SimpleDateFormat(DATE_FORMAT).format(getTodayDate());
        // One pass counts all entries and, through the CASE, the delayed ones. An entry is delayed
        // when it is open (A, B or D) and due before today, or finished (C) with an end work time
        // after the planned end. The LEFT JOIN keeps entries without an extension row; their
        // fendworktime is NULL, so such a finished entry is not counted.
        String sql = "SELECT COUNT(*) AS totalOrders, "
                + "SUM(CASE WHEN e.ftaskstatus IN ('A','B','D') AND e.fplanendtime < '" + todayStr + "' THEN 1 "
                + "WHEN e.ftaskstatus = 'C' AND ee.fendworktime > e.fplanendtime THEN 1 ELSE 0 END) AS delayedOrders "
                + "FROM t_pom_mftorder f "
                + "INNER JOIN t_pom_mftorderentry e ON e.fid = f.fid "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE " + baseWhere;

        try (DataSet ds = DB.queryDataSet(DS_PREFIX + "-cards", route, sql)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                BigDecimal totalBd = row.getBigDecimal("totalOrders");
                // The aggregates are read as BigDecimal. A null COUNT or SUM is treated as zero.
                int total = (totalBd != null) ? totalBd.intValue() : 0;
                BigDecimal delayedBd = row.getBigDecimal("delayedOrders");
                int delayed = (delayedBd != null) ? delayedBd.intValue() : 0;

                Map<String, Object> cards = new LinkedHashMap<>(8);
                if (total > 0) {
                    // The rate is delayed × 100 / total, to two places rounded half up. For
                    // example, 7 of 30 gives 700 / 30 = 23.33, shown as 23.33%.
                    BigDecimal rate = BigDecimal.valueOf(delayed)
                            .multiply(BigDecimal.valueOf(100))
                            .divide(BigDecimal.valueOf(total), 2, RoundingMode.HALF_UP);
                    cards.put("delayRate", rate.toString() + "%");
                } else {
                    cards.put("delayRate", "0.00%");
                }
                cards.put("delayedOrders", delayed);
                // avgDelayDays is a placeholder that analyze overwrites once the page has been
                // assembled.
                cards.put("avgDelayDays", 0.0);
                return cards;
            }
        }

        // This fallback has the same keys as a real card set, so callers always find all three.
        Map<String, Object> cards = new LinkedHashMap<>(8);
        cards.put("delayRate", "0.00%");
        cards.put("delayedOrders", 0);
        cards.put("avgDelayDays", 0.0);
        return cards;
    }

    /**
     * 通过 SQL MIN/MAX 查询甘特图日期范围。
     */
    private Map<String, Object> queryDateRangeBySQL(DBRoute route, String baseWhere) {
        // The range runs from the earliest planned start to the latest planned end of all matching
        // entries, so it may begin before dateFrom. Both bounds are yyyy-MM-dd strings and are
        // null when no rows match.
        String sql = "SELECT MIN(e.fplanbegintime) AS minDate, MAX(e.fplanendtime) AS maxDate "
                + "FROM t_pom_mftorder f "
                + "INNER JOIN t_pom_mftorderentry e ON e.fid = f.fid "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE " + baseWhere;

        try (DataSet ds = DB.queryDataSet(DS_PREFIX + "-daterange", route, sql)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> range = new LinkedHashMap<>(4);
                range.put("minDate", formatDate(row.getDate("minDate")));
                range.put("maxDate", formatDate(row.getDate("maxDate")));
                return range;
            }
        }

        Map<String, Object> range = new LinkedHashMap<>(4);
        range.put("minDate", null);
        range.put("maxDate", null);
        return range;
    }

    /**
     * 通过 SQL COUNT 统计总分录行数。
     */
    private int queryTotalCountBySQL(DBRoute route, String baseWhere) {
        // Entries are counted, not orders. An order with three matching entries adds 3, which is
        // the same unit the page size uses.
        String sql = "SELECT COUNT(*) AS cnt "
                + "FROM t_pom_mftorder f "
                + "INNER JOIN t_pom_mftorderentry e ON e.fid = f.fid "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE " + baseWhere;

        try (DataSet ds = DB.queryDataSet(DS_PREFIX + "-count", route, sql)) {
            if (ds.hasNext()) {
                BigDecimal cntBd = ds.next().getBigDecimal("cnt");
                return (cntBd != null) ? cntBd.intValue() : 0;
            }
        }
        return 0;
    }

    /**
     * 通过 SQL ROW_NUMBER() 直接分页，返回仅包含分录 ID 的轻量列表。
     * 仅用于分页，不查业务字段，后续再用分录 ID 查完整数据（头+分录+工序）。
     * <p>
     * ROW_NUMBER 的 ORDER BY 与甘特图排序一致：
     * - 第一级：已延期(0) &gt; 未开工(1) &gt; 在制(2) &gt; 已完工(3)，其他状态按未开工(1)
     * - 第二级：同样状态内按工单号升序
     *
     * @param route  SQL路由
     * @param baseWhere 基础WHERE条件
     * @param pageSize 每页条数
     * @param offset 跳过条数
     * @return 当前页分录ID列表
     */
    private List<Long> queryPaginatedEntryIds(DBRoute route, String baseWhere, int pageSize, int offset) {
        // ROW_NUMBER is computed over the whole filtered set, and the outer query keeps rn in the
        // half-open range (offset, offset + pageSize]. With offset 100 and pageSize 50, rows 101
        // to 150 are kept.
        String todayStr = new SimpleDateFormat(DATE_FORMAT).format(getTodayDate());
        // 状态判断规则：taskStatus IN (A,B,D) 且 已延期(0) > 未开工(1) > 在制(2) > 已完工(3)
        String sql = "SELECT entryId FROM ("
                + "SELECT e.fentryid AS entryId, ROW_NUMBER() OVER ("
                + "ORDER BY CASE WHEN e.ftaskstatus IN ('A','B','D') AND e.fplanendtime < '" + todayStr + "' THEN " + SORT_DELAYED + " WHEN e.ftaskstatus = 'A' THEN " + SORT_NOT_STARTED + " WHEN e.ftaskstatus IN ('B','D') THEN " + SORT_IN_PROGRESS + " WHEN e.ftaskstatus = 'C' THEN " + SORT_COMPLETED + " ELSE " + SORT_NOT_STARTED + " END, "
                + "f.fbillno"
                + ") AS rn "
                + "FROM t_pom_mftorder f "
                + "INNER JOIN t_pom_mftorderentry e ON e.fid = f.fid "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE " + baseWhere
                + ") sub WHERE sub.rn > " + offset + " AND sub.rn <= " + (offset + pageSize);

        // IDs keep their SQL order here. The caller later turns them into a set for the ORM query
        // and re-sorts the rows in memory.
        List<Long> list = new ArrayList<>(pageSize);
        try (DataSet ds = DB.queryDataSet(DS_PREFIX + "-paginatedIds", route, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("entryId");
                if (id != null) {
                    list.add(id);
                }
            }
        }
        return list;
    }

    /**
     * 在已知分录ID集合内通过 SQL ROW_NUMBER() 分页，排序规则与 queryPaginatedEntryIds 一致。
     *
     * @param route      SQL路由
     * @param entryIds   分录ID全集
     * @param pageSize   每页条数
     * @param offset     跳过条数
     * @param today      今日
     * @return 当前页分录ID列表
     */
    private List<Long> queryPaginatedEntryIdsByIdSet(DBRoute route, Set<Long> entryIds, int pageSize, int offset, Date today) {
        // An empty set would produce an empty IN list, so the method returns before building any
        // SQL.
        if (entryIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        String todayStr = new SimpleDateFormat(DATE_FORMAT).format(today);
        // The whole set goes into a single IN list as plain numbers, whatever its size.
        String idList = joinLongsForSQL(entryIds);
        // 状态判断规则：taskStatus IN (A,B,D) 且 已延期(0) > 未开工(1) > 在制(2) > 已完工(3)
        String sql = "SELECT entryId FROM ("
                + "SELECT e.fentryid AS entryId, ROW_NUMBER() OVER ("
                + "ORDER BY CASE WHEN e.ftaskstatus IN ('A','B','D') AND e.fplanendtime < '" + todayStr + "' THEN " + SORT_DELAYED + " WHEN e.ftaskstatus = 'A' THEN " + SORT_NOT_STARTED + " WHEN e.ftaskstatus IN ('B','D') THEN " + SORT_IN_PROGRESS + " WHEN e.ftaskstatus = 'C' THEN " + SORT_COMPLETED + " ELSE " + SORT_NOT_STARTED + " END, "
                + "f.fbillno"
                + ") AS rn "
                + "FROM t_pom_mftorder f "
                + "INNER JOIN t_pom_mftorderentry e ON e.fid = f.fid "
                + "WHERE e.fentryid IN (" + idList + ")"
                + ") sub WHERE sub.rn > " + offset + " AND sub.rn <= " + (offset + pageSize);

        List<Long> list = new ArrayList<>(pageSize);
        try (DataSet ds = DB.queryDataSet(DS_PREFIX + "-paginatedIdsByIdSet", route, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("entryId");
                if (id != null) {
                    list.add(id);
                }
            }
        }
        return list;
    }

    /**
     * 全局计算平均延迟天数（SQL版本）
     * <p>
     * 只查延期分录：
     * - 未完工(A/B/D)：fplanendtime &lt; 今日，延期天数 = 今日 - 计划完工
     * - 已完工(C)：fendworktime &gt; fplanendtime，延期天数 = 实际完工 - 计划完工
     */
    private double computeGlobalAvgDelayDays(DBRoute route, String baseWhere, Date today) {
        // The delay test is repeated in SQL so that only delayed entries are read. The day gaps
        // are then averaged in Java.
        String todayStr = new SimpleDateFormat(DATE_FORMAT).format(today);
        // baseWhere 已包含 fbillstatus = 'C'，补充延迟条件
        String sql = "SELECT e.fplanendtime AS planEnd, "
                + "ee.fendworktime AS actualEnd, "
                + "e.ftaskstatus AS taskStatus "
                + "FROM t_pom_mftorder f "
                + "INNER JOIN t_pom_mftorderentry e ON e.fid = f.fid "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE " + baseWhere + " AND "
                + "((e.ftaskstatus IN ('A','B','D') AND e.fplanendtime < '" + todayStr + "') "
                + "OR (e.ftaskstatus = 'C' AND ee.fendworktime > e.fplanendtime))";

        long totalDelayDays = 0;
        int count = 0;

        try (DataSet ds = DB.queryDataSet(DS_PREFIX + "-avgDelay", route, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();

                Date planEnd = row.getDate("planEnd");
                String taskStatus = row.getString("taskStatus");

                // Rows without a planned end are skipped and not counted.
                if (planEnd == null) {
                    continue;
                }

                // Finished rows measure from planned end to actual end, and open rows from planned
                // end to today. For example, a planned end on the 10th with today the 14th adds 4.
                if (TASK_STATUS_FINISHED.equals(taskStatus)) {
                    Date actualEnd = row.getDate("actualEnd");
                    // The SQL condition already requires an end work time for finished rows, so
                    // this check only protects the subtraction.
                    if (actualEnd != null) {
                        totalDelayDays += daysBetween(planEnd, actualEnd);
                        count++;
                    }
                } else {
                    totalDelayDays += daysBetween(planEnd, today);
                    count++;
                }
            }
        }

        // The integer day total is divided as a double, so 10 days over 4 entries gives 2.5. With
        // no delayed entries the result is 0.
        return count > 0 ? (double) totalDelayDays / count : 0;
    }

    /**
     * 批量查询工序段
     */
    private Map<Long, List<Map<String, Object>>> queryProcessesByOrderIds(Set<Long> orderIds) {
        // The capacity is sized from the order count, and an empty set returns an empty map
        // without querying.
        Map<Long, List<Map<String, Object>>> resultMap = new HashMap<>(Math.max((int) (orderIds.size() / 0.75f) + 1, 16));
        if (orderIds.isEmpty()) {
            return resultMap;
        }

        String selectFields =
                "manufactureorderid AS orderId,"
                        + "oprentryentity.oprno AS processNo,"
                        + "oprentryentity.oproperation,"
                        + "oprentryentity.oproperation.number AS operationNumber,"
                        + "oprentryentity.oproperation.name AS operationName,"
                        + "oprentryentity.oprdescription AS processDesc,"
                        + "oprentryentity.oprplanbegintime AS planStartDate,"
                        + "oprentryentity.oprplanfinishtime AS planEndDate,"
                        + "oprentryentity.actualstarttime AS actualStartDate,"
                        + "oprentryentity.actualcompletiontime AS actualEndDate,"
                        + "oprentryentity.oprworkcenter,"
                        + "oprentryentity.oprworkcenter.number AS workCenterNumber,"
                        + "oprentryentity.oprworkcenter.name AS workCenterName,"
                        + "oprentryentity.oprstatus AS processStatus";

        // manufactureorderid 为字符串字段，按字符串集合过滤
        Set<String> orderIdStrs = toStringSet(orderIds);
        // manufactureorderid holds the order ID as text, so the numeric IDs are converted to
        // strings to match it. Only billstatus C routings are read.
        QFilter filter = new QFilter("manufactureorderid", "in", orderIdStrs)
                .and("billstatus", "=", "C");

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-processes", ENTITY_MFT_TECH, selectFields, new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                String orderIdStr = row.getString("orderId");
                // Rows whose order text is empty or not a number are skipped without logging.
                if (orderIdStr == null || orderIdStr.isEmpty()) continue;
                Long orderId;
                try {
                    orderId = Long.parseLong(orderIdStr);
                } catch (NumberFormatException e) {
                    continue;
                }

                Map<String, Object> process = new LinkedHashMap<>(12);
                process.put("processNo", row.getString("processNo"));
                // The step name falls back to the step number when the operation name is null or
                // empty.
                process.put("processName", nvl(row.getString("operationName"), row.getString("processNo")));
                process.put("processDesc", row.getString("processDesc"));
                // All step dates are already formatted as yyyy-MM-dd strings, or null when unset.
                process.put("planStartDate", formatDate(row.getDate("planStartDate")));
                process.put("planEndDate", formatDate(row.getDate("planEndDate")));
                process.put("actualStartDate", formatDate(row.getDate("actualStartDate")));
                process.put("actualEndDate", formatDate(row.getDate("actualEndDate")));
                process.put("workCenter", row.getString("workCenterName"));
                process.put("workCenterNumber", row.getString("workCenterNumber"));
                process.put("processStatus", row.getString("processStatus"));

                // Steps from every matching routing of one order are appended to the same list in
                // DataSet order. No sort by step number is applied.
                resultMap.computeIfAbsent(orderId, k -> new ArrayList<>(4)).add(process);
            }
        }
        return resultMap;
    }

    // ======================== 组装逻辑 ========================

    /**
     * 内部类：甘特图订单状态信息
     */
    private static class OrderStatusInfo {
        /**
         * displayStatus holds the localized text, and later methods branch by comparing it with
         * freshly loaded ResManager strings under the same keys.
         */
        String displayStatus;
        String color;
        int sortOrder;
        /**
         * This is true for open entries past their planned end and for finished entries that ended
         * after it.
         */
        boolean isDelayedForCard;

        OrderStatusInfo(String displayStatus, String color, int sortOrder, boolean isDelayedForCard) {
            this.displayStatus = displayStatus;
            this.color = color;
            this.sortOrder = sortOrder;
            this.isDelayedForCard = isDelayedForCard;
        }
    }

    /** 根据任务状态、计划完工时间和实际完工时间，评估甘特图的订单状态信息。
     * <p>
     * 判断顺序：
     * 1. 已完工（C）：实际完工晚于计划完工时计入延期
     * 2. 已延期：未完工且计划完工 &lt; 今日
     * 3. 未开工（A）
     * 4. 在制中（B/D）
     * 5. 其他情况：未开工
     * 排序：已延期(0) &gt; 未开工(1) &gt; 在制中(2) &gt; 已完工(3)
     *
     * @param taskStatus    任务状态（A=未开工，B=在制，C=已完工，D=部分完工）
     * @param planEndDate   计划完工时间
     * @param actualEndDate 实际完工时间
     * @param today         今日
     * @return 订单状态信息
     * @see OrderStatusInfo
     */
    private OrderStatusInfo evaluateOrderStatus(String taskStatus, Date planEndDate, Date actualEndDate, Date today) {
        // The finished check comes first, so a late finished entry stays green with weight 3. Its
        // lateness shows only through isDelayedForCard and the delay days.
        boolean isFinished = TASK_STATUS_FINISHED.equals(taskStatus);
        boolean isNotStarted = TASK_STATUS_NOT_START.equals(taskStatus);
        boolean isStartedOrPartFinished = TASK_STATUS_STARTED.equals(taskStatus) || TASK_STATUS_PART_FINISHED.equals(taskStatus);

        // 条件1：已完工，判断是否延期完工
        if (isFinished) {
            // Both dates must be present, and after() is strict: finishing exactly at the planned
            // instant is on time, while finishing a few hours later counts as delayed even though
            // daysBetween then gives 0.
            boolean delayedFinish = (planEndDate != null && actualEndDate != null && actualEndDate.after(planEndDate));
            return new OrderStatusInfo(
                    ResManager.loadKDString("已完工", "MftOrderGanttAnalysisImpl_2", "mmc-pom-mservice"),
                    COLOR_GREEN,
                    SORT_COMPLETED,
                    delayedFinish
            );
        }

        // 条件2：未完工且计划完工时间<今日 → 已延期
        if (planEndDate != null && planEndDate.before(today)) {
            return new OrderStatusInfo(
                    ResManager.loadKDString("已延期", "MftOrderGanttAnalysisImpl_4", "mmc-pom-mservice"),
                    COLOR_RED,
                    SORT_DELAYED,
                    true
            );
        }

        // 条件3：未开始
        if (isNotStarted) {
            // This branch is reached only by an A entry that is not overdue.
            return new OrderStatusInfo(
                    ResManager.loadKDString("未开工", "MftOrderGanttAnalysisImpl_3", "mmc-pom-mservice"),
                    COLOR_GRAY,
                    SORT_NOT_STARTED,
                    false
            );
        }

        // 条件4：执行中（状态为B或D，尚未延期）→ 蓝色
        if (isStartedOrPartFinished) {
            // B and D are both shown as in progress once neither the finished nor the overdue rule
            // applies.
            return new OrderStatusInfo(
                    ResManager.loadKDString("在制中", "MftOrderGanttAnalysisImpl_1", "mmc-pom-mservice"),
                    COLOR_BLUE,
                    SORT_IN_PROGRESS,
                    false
            );
        }

        // 其他状态（默认兜底），未开始
        return new OrderStatusInfo(
                ResManager.loadKDString("未开工", "MftOrderGanttAnalysisImpl_3", "mmc-pom-mservice"),
                COLOR_GRAY,
                SORT_NOT_STARTED,
                false
        );
    }

    /** 构建甘特图天数显示文本
     * <p>
     * 显示规则：
     * - 在制中：距离完工{n}天
     * - 未开工：若已延期显示"延期开工{n}天"；否则显示"计划M/d开工"
     * - 已完工：若延期显示"延期完工{n}天"；准时显示"准时完工"
     * - 已延期：延期{n}天
     */
    private String buildDayCountDisplay(OrderStatusInfo statusInfo, Date planStartDate, Date planEndDate,
                                        Date actualEndDate, Date today) {
        // The branch is chosen by comparing the localized display text with the same resource keys
        // that evaluateOrderStatus uses.
        String displayStatus = statusInfo.displayStatus;

        if (ResManager.loadKDString("在制中", "MftOrderGanttAnalysisImpl_1", "mmc-pom-mservice").equals(displayStatus)) {
            if (planEndDate != null) {
                // daysBetween returns an absolute whole-day gap. For example, today the 3rd and a
                // planned end on the 7th shows 4.
                long days = daysBetween(today, planEndDate);
                return String.format(ResManager.loadKDString("距离完工%1$s天", "MftOrderGanttAnalysisImpl_7", "mmc-pom-mservice"), days);
            }
            return "";
        }

        if (ResManager.loadKDString("未开工", "MftOrderGanttAnalysisImpl_3", "mmc-pom-mservice").equals(displayStatus)) {
            if (statusInfo.isDelayedForCard && planStartDate != null) {
                long delayDays = daysBetween(planStartDate, today);
                return String.format(ResManager.loadKDString("延期开工%1$s天", "MftOrderGanttAnalysisImpl_8", "mmc-pom-mservice"), delayDays);
            }
            if (planStartDate != null) {
                // The planned start is shown as month/day without leading zeros, for example 3/5.
                SimpleDateFormat fmt = new SimpleDateFormat("M/d");
                return String.format(ResManager.loadKDString("计划%1$s开工", "MftOrderGanttAnalysisImpl_9", "mmc-pom-mservice"), fmt.format(planStartDate));
            }
            return "";
        }

        if (ResManager.loadKDString("已完工", "MftOrderGanttAnalysisImpl_2", "mmc-pom-mservice").equals(displayStatus)) {
            if (statusInfo.isDelayedForCard && actualEndDate != null && planEndDate != null) {
                // A late finished entry shows the whole-day gap between planned and actual end.
                // Otherwise the on-time text is returned.
                long delayDays = daysBetween(planEndDate, actualEndDate);
                return String.format(ResManager.loadKDString("延期完工%1$s天", "MftOrderGanttAnalysisImpl_10", "mmc-pom-mservice"), delayDays);
            }
            return ResManager.loadKDString("准时完工", "MftOrderGanttAnalysisImpl_11", "mmc-pom-mservice");
        }

        if (ResManager.loadKDString("已延期", "MftOrderGanttAnalysisImpl_4", "mmc-pom-mservice").equals(displayStatus)) {
            if (planEndDate != null) {
                // An overdue entry counts whole days from the planned end up to today.
                long days = daysBetween(planEndDate, today);
                return String.format(ResManager.loadKDString("延期%1$s天", "MftOrderGanttAnalysisImpl_12", "mmc-pom-mservice"), days);
            }
            return "";
        }

        return "";
    }

    /**
     * 计算延期天数
     */
    private int calcDelayDays(OrderStatusInfo statusInfo, Date planEndDate, Date actualEndDate, Date today) {
        // Only overdue entries and late finished entries get a count. Not-started, in-progress and
        // on-time rows get 0. Overdue entries count up to today, and late finished ones up to the
        // actual end.
        if (ResManager.loadKDString("已延期", "MftOrderGanttAnalysisImpl_4", "mmc-pom-mservice").equals(statusInfo.displayStatus) && planEndDate != null) {
            return (int) daysBetween(planEndDate, today);
        }
        if (ResManager.loadKDString("已完工", "MftOrderGanttAnalysisImpl_2", "mmc-pom-mservice").equals(statusInfo.displayStatus)
                && statusInfo.isDelayedForCard
                && planEndDate != null && actualEndDate != null) {
            return (int) daysBetween(planEndDate, actualEndDate);
        }
        return 0;
    }

    /**
     * 根据延期天数获取颜色
     */
    private String getDelayColor(int delayDays) {
        // Thresholds: 0 days is green, 1 to 4 days orange, 5 or more red. This color goes only
        // into the detail rows, while the chart rows use the status color.
        if (delayDays >= 5) return COLOR_RED;
        if (delayDays >= 1) return COLOR_ORANGE;
        return COLOR_GREEN;
    }

    /**
     * 通过工艺路线工序的车间查询匹配的工单ID。
     */
    private Set<Long> queryOrderIdsByWorkshop(Set<Long> workshopIds) {
        Set<Long> idSet = new HashSet<>(16);
        // Null or empty input returns an empty set, which analyze treats as no match.
        if (workshopIds == null || workshopIds.isEmpty()) {
            return idSet;
        }
        // An order matches when one of its billstatus C routings has a step in one of the given
        // workshops.
        QFilter filter = new QFilter("billstatus", "=", "C")
                .and("oprentryentity.oprworkshop", "in", workshopIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-workshop", ENTITY_MFT_TECH,
                "manufactureorderid", new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                String orderIdStr = row.getString("manufactureorderid");
                if (orderIdStr == null || orderIdStr.isEmpty()) continue;
                try {
                    idSet.add(Long.parseLong(orderIdStr));
                } catch (NumberFormatException e) {
                    // Unparseable order text is logged and skipped, so one bad routing does not
                    // fail the request.
                    logger.warn("manufactureorderid无法转为Long: %s", orderIdStr);
                }
            }
        }
        return idSet;
    }

    /**
     * 组装甘特图数据和明细表数据
     */
    private void assembleGanttAndDetail(List<Map<String, Object>> orderList,
                                        Map<Long, List<Map<String, Object>>> processMap,
                                        Date today,
                                        List<Map<String, Object>> ganttList,
                                        List<Map<String, Object>> detailList) {
        for (Map<String, Object> order : orderList) {
            Long orderId = (Long) order.get("orderId");
            String taskStatus = getString(order, "taskStatus");

            // 计算状态：使用任务状态 + 计划时间 + 实际时间判断
            Date planEndDate = (Date) order.get("planEndDate");
            Date actualEndDate = (Date) order.get("actualEndDate");
            Date planStartDate = (Date) order.get("planStartDate");
            Date actualStartDate = (Date) order.get("actualStartDate");
            // The status is computed once per entry and drives the day text, the delay days and
            // the delay color below.
            OrderStatusInfo statusInfo = evaluateOrderStatus(taskStatus, planEndDate, actualEndDate, today);

            // 构建天数显示
            String dayCountDisplay = buildDayCountDisplay(statusInfo, planStartDate, planEndDate, actualEndDate, today);
            // 计算延期天数
            int delayDays = calcDelayDays(statusInfo, planEndDate, actualEndDate, today);
            // 计算颜色（基于延期天数）
            String delayColor = getDelayColor(delayDays);
            // 工序明细
            List<Map<String, Object>> processes = processMap.getOrDefault(orderId,
                    new ArrayList<Map<String, Object>>(0));

            // 构建甘特图数据
            Map<String, Object> ganttItem = new LinkedHashMap<>(16);
            ganttItem.put("orderNumber", getString(order, "orderNumber"));
            ganttItem.put("orderId", orderId);
            ganttItem.put("productName", getString(order, "productName"));
            ganttItem.put("orderStatus", statusInfo.displayStatus);
            ganttItem.put("statusColor", statusInfo.color);
            ganttItem.put("statusSort", statusInfo.sortOrder);
            ganttItem.put("planStartDate", formatDate(planStartDate));
            ganttItem.put("actualStartDate", formatDate(actualStartDate));
            ganttItem.put("planEndDate", formatDate(planEndDate));
            ganttItem.put("actualEndDate", formatDate(actualEndDate));
            ganttItem.put("workCenter", getString(order, "workCenterName"));
            ganttItem.put("workCenterNumber", getString(order, "workCenterNumber"));
            ganttItem.put("dayCountDisplay", dayCountDisplay);
            ganttItem.put("delayDays", delayDays);
            ganttItem.put("isDelayedForCard", statusInfo.isDelayedForCard);
            ganttItem.put("processes", processes);
            ganttList.add(ganttItem);

            // 构建明细表数据
            Map<String, Object> detailItem = new LinkedHashMap<>(13);
            detailItem.put("orderStatus", statusInfo.displayStatus);
            detailItem.put("statusColor", statusInfo.color);
            detailItem.put("statusSort", statusInfo.sortOrder);
            detailItem.put("orderNumber", getString(order, "orderNumber"));
            detailItem.put("orderId", orderId);
            detailItem.put("productName", getString(order, "productName"));
            detailItem.put("delayDays", delayDays);
            detailItem.put("delayColor", delayColor);
            detailItem.put("planStartDate", formatDate(planStartDate));
            detailItem.put("actualStartDate", formatDate(actualStartDate));
            detailItem.put("planEndDate", formatDate(planEndDate));
            detailItem.put("actualEndDate", formatDate(actualEndDate));
            detailItem.put("workCenter", getString(order, "workCenterName"));
            detailItem.put("dayCountDisplay", dayCountDisplay);
            detailList.add(detailItem);
        }
    }

    // ======================== 辅助方法 ========================

    /**
     * 构建空结果（与正常结果结构一致）
     */
    private Map<String, Object> buildEmptyResult() {
        // This has the same keys as a full result, so callers can read it without special cases.
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> cards = new LinkedHashMap<>();
        cards.put("delayRate", "0.00%");
        cards.put("delayedOrders", 0);
        cards.put("avgDelayDays", 0.0);
        result.put("cards", cards);
        result.put("ganttData", new ArrayList<Map<String, Object>>(0));
        result.put("detailList", new ArrayList<Map<String, Object>>(0));
        result.put("ganttTotal", 0);
        result.put("ganttDateMin", null);
        result.put("ganttDateMax", null);
        return result;
    }

    /**
     * 获取今日日期（零点，不含时分秒）
     */
    private Date getTodayDate() {
        // Only the time-of-day fields are reset, on the current date in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 计算两个日期之间的天数差（绝对值）
     */
    private long daysBetween(Date date1, Date date2) {
        // Null on either side yields 0. Both times are cut to local midnight, then the absolute
        // gap is divided by one day in milliseconds. For example, 18:00 on the 1st and 09:00 on
        // the 4th give 3, in either argument order.
        if (date1 == null || date2 == null) return 0;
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
        return diffMillis / (24 * 60 * 60 * 1000);
    }

    /**
     * 格式化日期
     */
    private String formatDate(Date date) {
        if (date == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return sdf.format(date);
    }

    /**
     * 获取字符串参数
     */
    private String getStringParam(Map<String, Object> params, String key) {
        // Any non-null value is turned into a string, so the number 5 becomes "5".
        if (params == null || !params.containsKey(key)) return null;
        Object val = params.get(key);
        return val != null ? val.toString() : null;
    }

    /**
     * 获取整数参数
     */
    private Integer getIntegerParam(Map<String, Object> params, String key) {
        if (params == null || !params.containsKey(key)) return null;
        Object val = params.get(key);
        // Other numbers are truncated, so 2.9 becomes 2. Unparseable text and other types become
        // null, which analyze turns into its defaults.
        if (val instanceof Integer) return (Integer) val;
        if (val instanceof Number) return ((Number) val).intValue();
        if (val instanceof String) {
            try { return Integer.parseInt((String) val); }
            catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    /**
     * 获取多选参数为 Long 集合
     *
     * @param params 参数Map
     * @param key    参数键
     * @return Long 集合，空时返回 null
     */
    private Set<Long> getLongSetParam(Map<String, Object> params, String key) {
        if (params == null || !params.containsKey(key)) return null;
        Object val = params.get(key);
        // 只处理 List 形式的多选值
        List<?> list;
        // A single scalar ID is not wrapped into a list. It is ignored like a missing key.
        if (val instanceof List) {
            list = (List<?>) val;
        } else {
            // 非 List 值视为未传
            return null;
        }
        if (list.isEmpty()) return null;
        // 初始容量按 HashSet 负载因子计算，避免扩容
        Set<Long> ids = new HashSet<>(Math.max((int) (list.size() / 0.75f) + 1, 16));
        for (Object item : list) {
            if (item == null) continue;
            // Numbers keep their long value, and other items are parsed from toString. For
            // example, ["12", 7, null, "x"] gives {12, 7} and logs one warning for "x".
            if (item instanceof Number) {
                ids.add(((Number) item).longValue());
            } else {
                try {
                    ids.add(Long.parseLong(item.toString()));
                } catch (NumberFormatException e) {
                    // 非数字类型跳过，记录日志
                    logger.warn("getLongSetParam: %s 值 %s 无法转为 Long，跳过", key, item);
                }
            }
        }
        // A list holding only invalid items returns null, so that dimension is left unfiltered.
        return ids.isEmpty() ? null : ids;
    }

    /**
     * 获取 String 值（空安全）
     */
    private String getString(Map<String, Object> map, String key) {
        // Missing or null values become an empty string, so the comparator never passes null to
        // compareNullable.
        Object val = map.get(key);
        return val != null ? val.toString() : "";
    }

    /**
     * 空值返回默认值
     */
    private String nvl(String val, String fallback) {
        // Both null and the empty string fall through to the fallback, which may itself be null.
        return (val != null && !val.isEmpty()) ? val : fallback;
    }

    /**
     * 订单状态比较器：先按状态排序权重，再按工单号升序
     */
    private final Comparator<Map<String, Object>> orderStatusComparator =
        (a, b) -> {
            // A row without statusSort sorts last through MAX_VALUE. Bill numbers compare as plain
            // strings, so "MO10" sorts before "MO9".
            int sortA = (Integer) a.getOrDefault("statusSort", Integer.MAX_VALUE);
            int sortB = (Integer) b.getOrDefault("statusSort", Integer.MAX_VALUE);
            int cmp = Integer.compare(sortA, sortB);
            if (cmp != 0) return cmp;
            return compareNullable(getString(a, "orderNumber"), getString(b, "orderNumber"));
        };

    /**
     * 空安全的字符串比较（null 排到最后）
     */
    private static int compareNullable(String a, String b) {
        if (a == null && b == null) return 0;
        // Nulls sort after every non-null value, and two nulls compare equal.
        if (a == null) return 1;
        if (b == null) return -1;
        return a.compareTo(b);
    }

    /**
     * 将 Set&lt;Long&gt; 转为 Set&lt;String&gt;
     */
    private Set<String> toStringSet(Set<Long> longSet) {
        // The strings are used to match the text field manufactureorderid.
        Set<String> strSet = new HashSet<>(longSet.size());
        for (Long val : longSet) {
            strSet.add(String.valueOf(val));
        }
        return strSet;
    }

    // ======================== 按工序模式 ========================

    /**
     * 按工序计算模式查询。
     * <p>
     * 从工艺路线（sfc_manftech）工序视角出发，查询满足筛选条件的工序所对应的工单分录ID全集，
     * 再在该全集内通过 SQL 分页，并按当页分录ID查询工单数据用于甘特图展示。
     * 卡片、日期范围和平均延迟天数只在第一页按分录ID全集统计。
     */
    private Map<String, Object> analyzeByProcess(Set<Long> orgIds, String dateFrom, String dateTo,
                                                  Date startDate, Date endDateInclusive,
                                                  Set<Long> workCenterIds, Set<Long> departmentIds,
                                                  Set<Long> workshopIds, int page, int size, int offset,
                                                  Date today) {
        // Raw SQL in this mode reads the entry tables directly by ID on the scm route.
        DBRoute scmRoute = new DBRoute("scm");

        // 1. 查询工艺路线，获取关联的分录ID
        List<Map<String, Object>> techList = queryProcessTechForGantt(
                orgIds, startDate, endDateInclusive, workCenterIds, workshopIds, departmentIds);

        // If no routing step falls in the window, the method returns without touching the order
        // tables.
        if (techList.isEmpty()) {
            return buildEmptyResult();
        }

        // 去重：同一分录可能对应多条工序，按分录ID去重
        Set<Long> allEntryIds = new LinkedHashSet<Long>(Math.max((int) (techList.size() / 0.75f) + 1, 16));
        for (Map<String, Object> tech : techList) {
            Long entryId = (Long) tech.get("entryId");
            // Routing rows without an entry reference are already skipped in
            // queryProcessTechForGantt, so this only guards the cast.
            if (entryId != null) {
                allEntryIds.add(entryId);
            }
        }

        if (allEntryIds.isEmpty()) {
            return buildEmptyResult();
        }

        // The total is the number of distinct entries and is computed in memory. Unlike the
        // default mode, ganttTotal is therefore filled on every page.
        int totalCount = allEntryIds.size();

        // 2. SQL 分页：在分录ID全集内按状态和工单号排序后截取当前页
        List<Long> pageEntryIdList = queryPaginatedEntryIdsByIdSet(scmRoute, allEntryIds, size, offset, today);

        // 卡片和甘特图日期范围只在第一页查询
        Map<String, Object> cards = null;
        Map<String, Object> dateRange = null;
        if (page == 1) {
            // Cards are computed over the full entry set, so the delay rate uses the same
            // denominator as ganttTotal.
            cards = queryGanttCardsByEntryIds(scmRoute, allEntryIds, today);
            dateRange = queryGanttDateRangeByEntryIds(scmRoute, allEntryIds);
        }

        // 3. 当前页无数据
        if (pageEntryIdList.isEmpty()) {
            Map<String, Object> emptyResult = new LinkedHashMap<>(8);
            emptyResult.put("cards", cards != null ? cards : new LinkedHashMap<String, Object>(8));
            emptyResult.put("ganttData", new ArrayList<Map<String, Object>>(0));
            emptyResult.put("detailList", new ArrayList<Map<String, Object>>(0));
            emptyResult.put("ganttTotal", totalCount);
            emptyResult.put("ganttDateMin", dateRange != null ? dateRange.get("minDate") : null);
            emptyResult.put("ganttDateMax", dateRange != null ? dateRange.get("maxDate") : null);
            return emptyResult;
        }

        // 4. JPA查询当页工单
        Set<Long> pageEntryIds = new HashSet<Long>(pageEntryIdList);
        QFilter entryFilter = new QFilter("treeentryentity.id", "in", pageEntryIds);
        List<Map<String, Object>> orderList = queryMftOrdersByIds(new QFilter[]{entryFilter});

        // The page had IDs, but if the ORM query returns none of those entries, the totals are
        // still returned with empty lists.
        if (orderList.isEmpty()) {
            Map<String, Object> emptyResult = new LinkedHashMap<>(8);
            emptyResult.put("cards", cards != null ? cards : new LinkedHashMap<String, Object>(8));
            emptyResult.put("ganttData", new ArrayList<Map<String, Object>>(0));
            emptyResult.put("detailList", new ArrayList<Map<String, Object>>(0));
            emptyResult.put("ganttTotal", totalCount);
            emptyResult.put("ganttDateMin", dateRange != null ? dateRange.get("minDate") : null);
            emptyResult.put("ganttDateMax", dateRange != null ? dateRange.get("maxDate") : null);
            return emptyResult;
        }

        // 5. 查工序详情
        Set<Long> orderIdSet = new HashSet<Long>(Math.max((int) (orderList.size() / 0.75f) + 1, 16));
        for (Map<String, Object> order : orderList) {
            orderIdSet.add((Long) order.get("orderId"));
        }
        Map<Long, List<Map<String, Object>>> processMap = queryProcessesByOrderIds(orderIdSet);

        // 6. 组装
        List<Map<String, Object>> ganttList = new ArrayList<Map<String, Object>>(orderList.size());
        List<Map<String, Object>> detailList = new ArrayList<Map<String, Object>>(orderList.size());
        assembleGanttAndDetail(orderList, processMap, today, ganttList, detailList);

        // 7. 排序
        ganttList.sort(orderStatusComparator);
        detailList.sort(orderStatusComparator);

        // 8. 第一页时计算平均延迟天数
        if (cards != null) {
            // The average again spans the full entry set, not just this page, and is rounded to
            // one decimal place the same way as in the default mode.
            double avgDelayDays = computeGlobalAvgDelayDaysByEntryIds(scmRoute, allEntryIds, today);
            cards.put("avgDelayDays", Math.round(avgDelayDays * 10.0) / 10.0);
        }

        // 9. 构建返回结果
        Map<String, Object> result = new LinkedHashMap<>(8);
        result.put("cards", cards != null ? cards : new LinkedHashMap<String, Object>(8));
        result.put("ganttData", ganttList);
        result.put("detailList", detailList);
        result.put("ganttTotal", totalCount);
        result.put("ganttDateMin", dateRange != null ? dateRange.get("minDate") : null);
        result.put("ganttDateMax", dateRange != null ? dateRange.get("maxDate") : null);

        return result;
    }

    // ======================== 工序模式查询 ========================

    /**
     * 查询工艺路线用于甘特图展示。
     * <p>
     * 过滤维度（AND逻辑）：
     * - 单据状态：已审核
     * - dateFrom/dateTo: 工序计划完工日期
     * - orgId: 组织
     * - deptId: 生产车间（productionworkshop）
     * - workCenterId: 工序工作中心
     * - workshopId: 工序车间（oprworkshop）
     * <p>
     * 查询范围：只查 mftentryseq(分录ID)、manufactureorderid
     */
    private List<Map<String, Object>> queryProcessTechForGantt(Set<Long> orgIds, Date start, Date end,
                                                               Set<Long> workCenterIds,
                                                               Set<Long> workshopIds,
                                                               Set<Long> departmentIds) {
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(128);

        // The date window applies to each step's planned finish, not to the order entry's planned
        // end.
        QFilter filter = new QFilter("billstatus", "=", "C")
                .and("oprentryentity.oprplanfinishtime", ">=", start)
                .and("oprentryentity.oprplanfinishtime", "<=", end);

        if (orgIds != null && !orgIds.isEmpty()) {
            filter = filter.and("org", "in", orgIds);
        }
        if (departmentIds != null && !departmentIds.isEmpty()) {
            // deptId is matched against productionworkshop on the routing header, while the
            // default mode matches producedept on the order entry.
            filter = filter.and("productionworkshop", "in", departmentIds);
        }
        if (workCenterIds != null && !workCenterIds.isEmpty()) {
            filter = filter.and("oprentryentity.oprworkcenter", "in", workCenterIds);
        }
        if (workshopIds != null && !workshopIds.isEmpty()) {
            filter = filter.and("oprentryentity.oprworkshop", "in", workshopIds);
        }

        // mftentryseq supplies the order entry ID, which is the key used for paging and for the
        // ORM query.
        String selectFields = "mftentryseq AS entryId,"
                + "mftentryseq.id AS entryFid,"
                + "manufactureorderid AS orderIdStr";

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-processTech4Gantt", ENTITY_MFT_TECH, selectFields, filter.toArray(), null)) {
            for (Row row : ds) {
                Map<String, Object> item = new HashMap<>(4);
                Long entryId = row.getLong("entryId");
                // Rows without an entry reference cannot be mapped to an order entry and are
                // dropped.
                if (entryId == null) continue;
                item.put("entryId", entryId);
                item.put("entryFid", row.getLong("entryFid"));
                item.put("orderIdStr", row.getString("orderIdStr"));
                resultList.add(item);
            }
        }
        return resultList;
    }

    /**
     * 通过分录ID全集（WHERE IN）查询卡片（与工序模式下的总数一致）。
     *
     * @param route     SQL路由
     * @param entryIds  分录ID集合
     * @param today     今日
     * @return 卡片数据
     */
    private Map<String, Object> queryGanttCardsByEntryIds(DBRoute route, Set<Long> entryIds, Date today) {
        Map<String, Object> cards = new LinkedHashMap<>(8);
        if (entryIds.isEmpty()) {
            cards.put("delayRate", "0.00%");
            cards.put("delayedOrders", 0);
            cards.put("avgDelayDays", 0.0);
            return cards;
        }
        String todayStr = new SimpleDateFormat(DATE_FORMAT).format(today);
        String entryIdList = joinLongsForSQL(entryIds);
        // This uses the same CASE as queryCardsBySQL but reads the entries directly by ID, without
        // joining the order header.
        String sql = "SELECT COUNT(*) AS totalOrders, "
                + "SUM(CASE WHEN e.ftaskstatus IN ('A','B','D') AND e.fplanendtime < '" + todayStr + "' THEN 1 "
                + "WHEN e.ftaskstatus = 'C' AND ee.fendworktime > e.fplanendtime THEN 1 ELSE 0 END) AS delayedOrders "
                + "FROM t_pom_mftorderentry e "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE e.fentryid IN (" + entryIdList + ")";

        try (DataSet ds = DB.queryDataSet(DS_PREFIX + "-cardsByEntry", route, sql)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                BigDecimal totalBd = row.getBigDecimal("totalOrders");
                int total = (totalBd != null) ? totalBd.intValue() : 0;
                BigDecimal delayedBd = row.getBigDecimal("delayedOrders");
                int delayed = (delayedBd != null) ? delayedBd.intValue() : 0;

                if (total > 0) {
                    BigDecimal rate = BigDecimal.valueOf(delayed)
                            .multiply(BigDecimal.valueOf(100))
                            .divide(BigDecimal.valueOf(total), 2, RoundingMode.HALF_UP);
                    cards.put("delayRate", rate.toString() + "%");
                } else {
                    cards.put("delayRate", "0.00%");
                }
                cards.put("delayedOrders", delayed);
                cards.put("avgDelayDays", 0.0);
                return cards;
            }
        }
        // This fallback has the same keys as the early-return map above.
        cards.put("delayRate", "0.00%");
        cards.put("delayedOrders", 0);
        cards.put("avgDelayDays", 0.0);
        return cards;
    }

    /**
     * 通过分录ID全集（WHERE IN）查询日期范围。
     *
     * @param route     SQL路由
     * @param entryIds  分录ID集合
     * @return {minDate, maxDate}
     */
    private Map<String, Object> queryGanttDateRangeByEntryIds(DBRoute route, Set<Long> entryIds) {
        Map<String, Object> range = new LinkedHashMap<>(4);
        if (entryIds.isEmpty()) {
            range.put("minDate", null);
            range.put("maxDate", null);
            return range;
        }
        String entryIdList = joinLongsForSQL(entryIds);
        // The range runs from the earliest planned start to the latest planned end over the full
        // entry set. No extension join is needed here.
        String sql = "SELECT MIN(e.fplanbegintime) AS minDate, MAX(e.fplanendtime) AS maxDate "
                + "FROM t_pom_mftorderentry e "
                + "WHERE e.fentryid IN (" + entryIdList + ")";

        try (DataSet ds = DB.queryDataSet(DS_PREFIX + "-dateRangeByEntry", route, sql)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                range.put("minDate", formatDate(row.getDate("minDate")));
                range.put("maxDate", formatDate(row.getDate("maxDate")));
                return range;
            }
        }
        range.put("minDate", null);
        range.put("maxDate", null);
        return range;
    }

    /**
     * 全局计算平均延迟天数（分录ID全集版本）。
     *
     * @param route     SQL路由
     * @param entryIds  分录ID集合
     * @param today     今日
     * @return 平均延迟天数
     */
    private double computeGlobalAvgDelayDaysByEntryIds(DBRoute route, Set<Long> entryIds, Date today) {
        if (entryIds.isEmpty()) {
            return 0.0;
        }
        String todayStr = new SimpleDateFormat(DATE_FORMAT).format(today);
        String entryIdList = joinLongsForSQL(entryIds);
        // This uses the same delay condition and averaging as computeGlobalAvgDelayDays, but is
        // restricted by entry ID instead of baseWhere.
        String sql = "SELECT e.fplanendtime AS planEnd, "
                + "ee.fendworktime AS actualEnd, "
                + "e.ftaskstatus AS taskStatus "
                + "FROM t_pom_mftorderentry e "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE e.fentryid IN (" + entryIdList + ") AND "
                + "((e.ftaskstatus IN ('A','B','D') AND e.fplanendtime < '" + todayStr + "') "
                + "OR (e.ftaskstatus = 'C' AND ee.fendworktime > e.fplanendtime))";

        long totalDelayDays = 0;
        int count = 0;

        try (DataSet ds = DB.queryDataSet(DS_PREFIX + "-avgDelayByEntry", route, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Date planEnd = row.getDate("planEnd");
                String taskStatus = row.getString("taskStatus");

                if (planEnd == null) {
                    continue;
                }

                if (TASK_STATUS_FINISHED.equals(taskStatus)) {
                    Date actualEnd = row.getDate("actualEnd");
                    if (actualEnd != null) {
                        totalDelayDays += daysBetween(planEnd, actualEnd);
                        count++;
                    }
                } else {
                    totalDelayDays += daysBetween(planEnd, today);
                    count++;
                }
            }
        }

        return count > 0 ? (double) totalDelayDays / count : 0;
    }

    /**
     * 将 Long 集合拼接为 SQL IN 子句的逗号分隔列表。
     */
    private String joinLongsForSQL(Set<Long> ids) {
        // {5, 9} becomes "5,9", and an empty set gives an empty string, which every caller avoids
        // by checking for an empty set first.
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Long id : ids) {
            if (i > 0) sb.append(",");
            sb.append(id);
            i++;
        }
        return sb.toString();
    }
}
