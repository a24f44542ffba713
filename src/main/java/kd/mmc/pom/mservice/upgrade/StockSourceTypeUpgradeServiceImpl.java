/*
 * Fills in the source type of stock entry rows whose fsourcetype is null or a single space. First
 * it collects the stock entry ids referenced by X maintenance rows with change type A. Then it
 * streams the unset entries and labels each one: A when fisbomextend is "1", C when its detail id
 * is in the collected list, and B otherwise. Labelled entries are flushed in chunks of 10000 to
 * dealPatch, which groups ids by label and passes batchUpdate IN-lists of up to 1000 parameters;
 * executeBatch then runs them through DB.executeBatch.
 */
package kd.mmc.pom.mservice.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.mmc.pom.mservice.upgrade.entity.SubinStorageEntity;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description : 维护订单出入库实体字段数据升级服务
 */
public class StockSourceTypeUpgradeServiceImpl implements IUpgradeService {
    private static Log logger = LogFactory.getLog(StockSourceTypeUpgradeServiceImpl.class);


    /**
     * Runs the whole update synchronously and reports success once every query and batch has
     * completed; any exception propagates, and beforeExecuteSqlWithResult catches and logs it.
     */
    @Override
    public UpgradeResult execute(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute scmRoute = new DBRoute("scm");
        //1.X维护单出入库
        String xSrcEntrySql = "select distinct A.fentrychangetype,B.fstockentryid from t_pom_xmanustockentry_B B inner join t_pom_xmanustockentry_A a on a.FDetailId = b.FDetailId where A.fentrychangetype = 'A'";
        // The filter fixes the change type to A, so distinct over the two selected columns leaves
        // each stock entry id at most once in this list.
        List<Long> stockEntryIdFromXSet = new ArrayList<>(10);
        try (DataSet xSrcEntryDataSet = DB.queryDataSet(this.getClass().getName(), scmRoute, xSrcEntrySql)) {
            while (xSrcEntryDataSet.hasNext()) {
                Row row = xSrcEntryDataSet.next();
                String stockEntryIdStr = row.getString("fstockentryid");
                // Blank ids are skipped; a non-numeric value would make Long.parseLong throw and
                // stop the whole upgrade.
                if (StringUtils.isNotBlank(stockEntryIdStr)) {
                    long stockEntryId = Long.parseLong(stockEntryIdStr);
                    stockEntryIdFromXSet.add(stockEntryId);
                }
            }
        }
        // Chunk size for buffering; each full chunk is written before more rows are read, so at
        // most 10000 entries are held at a time.
        int size = 10000;
        //2.未设置来源类型的出入库分录
        String stockEntrySql = "select distinct B.fisbomextend,B.FDetailId,A.fsourcetype from t_pom_manustockentry A inner join t_pom_manustockentry_A B on A.FDetailId = B.FDetailId where a.fsourcetype is null or a.fsourcetype = ' '";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), scmRoute, stockEntrySql)) {
            List<SubinStorageEntity> list = new ArrayList<>(size);
            int count = 0;
            while (ds.hasNext()) {
                // Counts every row read, whatever its label, and is used only for the final total
                // in the log.
                count++;
                Row row = ds.next();
                long detailId = row.getLong("FDetailId");
                String isbomextend = row.getString("fisbomextend");
                // The BOM-extend flag takes precedence: a row with fisbomextend "1" whose id is
                // also in the X list is labelled A, not C.
                if ("1".equals(isbomextend)) {
                    SubinStorageEntity subinStorageEntity = new SubinStorageEntity();
                    subinStorageEntity.setManufactureEntryId(detailId);
                    subinStorageEntity.setSourceType("A");
                    list.add(subinStorageEntity);
                } else {
                    //是否是X维护的订单分录
                    if (stockEntryIdFromXSet.contains(detailId)) {
                        SubinStorageEntity subinStorageEntity = new SubinStorageEntity();
                        subinStorageEntity.setManufactureEntryId(detailId);
                        subinStorageEntity.setSourceType("C");
                        list.add(subinStorageEntity);
                    } else {
                        SubinStorageEntity subinStorageEntity = new SubinStorageEntity();
                        subinStorageEntity.setManufactureEntryId(detailId);
                        subinStorageEntity.setSourceType("B");
                        list.add(subinStorageEntity);
                    }
                }
                // Example: 25000 unset rows give two flushes of 10000 here and a final batch of
                // 5000 below.
                if (list.size() == size) {
                    logger.info("StockSourceTypeUpgradeServiceImpl data size:" + list.size());
                    dealPatch(scmRoute, list);
                    list.clear();
                    list = new ArrayList<>(size);
                }
            }
            //最后一批数据处理完
            if (list.size() > 0) {
                logger.info("StockSourceTypeUpgradeServiceImpl data last size:" + list.size());
                dealPatch(scmRoute, list);
                list.clear();
                list = null;
            }
            logger.info("StockSourceTypeUpgradeServiceImpl data total:" + count);
        }
        result.setSuccess(true);
        result.setLog("data update successfully.");
        return result;
    }

    /**
     * 按来源类型分组后批量更新数据
     *
     * @param scmRoute 数据库路由
     * @param list     待更新的数据
     */
    private void dealPatch(DBRoute scmRoute, List<SubinStorageEntity> list) {
        //分配批处理
        Map<String, List<Long>> map = new HashMap<>(16);
        // Builds one id list per label, so each update statement carries a single literal source
        // type.
        for (SubinStorageEntity entry : list) {
            String sourceType = entry.getSourceType();
            map.computeIfAbsent(sourceType, k -> new ArrayList<>(10)).add(entry.getManufactureEntryId());
        }
        int partSize = 1000;
        //批量更新
        for (Map.Entry<String, List<Long>> entry : map.entrySet()) {
            String sourceType = entry.getKey();
            List<Long> detailIdList = entry.getValue();
            List<Object[]> paramsList = new ArrayList<>(10);
            List<Object[]> paramsLessList = new ArrayList<>(10);
            if (CollectionUtils.isNotEmpty(detailIdList)) {
                //分批在IN里的执行
                List<List<Long>> partition = Lists.partition(detailIdList, partSize);
                for (List<Long> partList : partition) {
                    // Lists.partition yields only full pieces plus at most one shorter last piece.
                    // Full pieces share one statement with 1000 placeholders, and the short piece
                    // gets its own statement sized to its length. Example: 2500 ids labelled B
                    // give two arrays of 1000 in paramsList and one array of 500 in
                    // paramsLessList.
                    if (partList.size() == partSize) {
                        paramsList.add(partList.toArray());
                    } else {
                        paramsLessList.add(partList.toArray());
                    }
                }
                if (paramsList.size() > 0) {
                    batchUpdate(scmRoute, sourceType, paramsList, partSize);
                }
                if (paramsLessList.size() > 0) {
                    batchUpdate(scmRoute, sourceType, paramsLessList,
                            paramsLessList.get(0).length);
                }
            }
        }
        //解除引用
        map.clear();
    }

    /**
     * Hands execute to ThreadPools.executeOnce under a fixed key and returns a new, empty
     * UpgradeResult that carries nothing from execute; a failure of the update is only logged.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        //防止此升级服务多次运行
        ThreadPools.executeOnce("StockSourceTypeUpgradeServiceImpl", () -> {
            try {
                logger.info("{} start->", this.getClass().getName());
                execute(ver, iteration, dbKey, sqlFileName);
                logger.info("{} end.", this.getClass().getName());
            } catch (Exception e) {
                logger.error("kd.mmc.pom.mservice.upgrade.StockSourceTypeUpgradeServiceImpl.beforeExecuteSqlWithResult error", e);
            }
        });
        return new UpgradeResult();
    }

    /**
     * Builds an IN clause with exactly partSize placeholders, so every array in paramsList must
     * have that many elements (partSize 3 gives "in (?,?,?)"). It does nothing for a blank type,
     * an empty list or a size of zero or less.
     */
    private void batchUpdate(DBRoute scmRoute, String sourceType, List<Object[]> paramsList, int partSize) {
        if (StringUtils.isNotBlank(sourceType) && CollectionUtils.isNotEmpty(paramsList) && partSize > 0) {
            String placeholders = IntStream.range(0, partSize)
                    .mapToObj(i -> "?")
                    .collect(Collectors.joining(","));
            // sourceType is embedded as a literal; in this class it is only ever A, B or C.
            String updateSql = "update t_pom_manustockentry set fsourcetype  = '" + sourceType + "' where FDetailId in (" + placeholders + ")";
            executeBatch(scmRoute, updateSql, paramsList);
        }
    }

    /**
     * 批量执行
     *
     * @param scmRoute  数据库路由
     * @param updateSql 执行的sql
     * @param paramsList sql中的参数
     */
    private void executeBatch(DBRoute scmRoute, String updateSql, List<Object[]> paramsList) {
        logger.info("kd.mmc.pom.mservice.upgrade.StockSourceTypeUpgradeServiceImpl.executeBatch start ->");
        //执行批量数据库操作
        int partSize = 1000;
        // Each batch call receives up to 1000 parameter arrays. With chunks of 10000 ids split
        // into arrays of 1000, a single label never exceeds 10 arrays, so there is one call.
        List<List<Object[]>> partition = Lists.partition(paramsList, partSize);
        for (List<Object[]> partList : partition) {
            DB.executeBatch(scmRoute, updateSql, partList);
        }
        logger.info("kd.mmc.pom.mservice.upgrade.StockSourceTypeUpgradeServiceImpl.executeBatch end.");
    }

}
