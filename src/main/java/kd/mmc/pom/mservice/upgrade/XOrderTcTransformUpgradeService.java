/*
 * Copies rows from three order tables into their X counterparts after the upgrade SQL has run: TC,
 * WB and LK each get an INSERT ... SELECT from the T_POM_MFTORDER source into the matching
 * T_POM_XMFTORDER table. Each copy runs only when existTableAndNeedTransform finds both tables on
 * the scm route and the target empty, so running it again after a successful copy inserts nothing.
 */
package kd.mmc.pom.mservice.upgrade;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description : 初始化维护单引用关系+终态联动日志+逻辑回写单数据
 */
public class XOrderTcTransformUpgradeService implements IUpgradeService {

    /**
     * <p>
     * 初始化维护单引用关系+终态联动日志+逻辑回写单数据</p>
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // The three checks are independent, so a skipped copy does not stop the others.
        boolean tcNeeded = existTableAndNeedTransform("scm", "T_POM_MFTORDER_TC", "T_POM_XMFTORDER_TC");
        if (tcNeeded) {
            //引用关系
            DB.execute(DBRoute.of("scm"),
                    "INSERT INTO T_POM_XMFTORDER_TC("
                            + "FID, FTBILLID, FTTABLEID,"
                            + "FTID,FSBILLID,FSTABLEID,FSID)"
                            + " SELECT "
                            + "FID, FTBILLID, FTTABLEID,"
                            + "FTID,FSBILLID,FSTABLEID,FSID"
                            + " FROM T_POM_MFTORDER_TC");
        }
        //逻辑回写单
        boolean wbNeeded = existTableAndNeedTransform("scm", "T_POM_MFTORDER_WB", "T_POM_XMFTORDER_WB");
        if (wbNeeded) {
            DB.execute(DBRoute.of("scm"),
                    "INSERT INTO T_POM_XMFTORDER_WB("
                            + "FID, FENTRYID, FSEQ,"
                            + "FRULEVERID,FRULEITEMID,FOPERATE,"
                            + "FSTABLEID,FSID,FSBILLID,FWRITEVALUE)"
                            + " SELECT "
                            + "FID, FENTRYID, FSEQ,"
                            + "FRULEVERID,FRULEITEMID,FOPERATE,"
                            + "FSTABLEID,FSID,FSBILLID,FWRITEVALUE"
                            + " FROM T_POM_MFTORDER_WB");
        }
        //终态联动日志
        boolean lkNeeded = existTableAndNeedTransform("scm", "T_POM_MFTORDERENTRY_LK", "T_POM_XMFTORDERENTRY_LK");
        if (lkNeeded) {
            DB.execute(DBRoute.of("scm"),
                    "INSERT INTO T_POM_XMFTORDERENTRY_LK("
                            + "FENTRYID, FPKID, FSEQ,"
                            + "FSTABLEID,FSBILLID,FSID)"
                            + " SELECT "
                            + "FENTRYID, FPKID, FSEQ,"
                            + "FSTABLEID,FSBILLID,FSID"
                            + " FROM T_POM_MFTORDERENTRY_LK");
        }
        upgradeResult.setSuccess(true);
        // Records which of the three copies ran, for example "tc=true,wb=false,lk=true".
        upgradeResult.setLog("data trans successfully.," + "tc=" + tcNeeded + ",wb=" + wbNeeded + ",lk=" + lkNeeded);
        return upgradeResult;
    }

    /**
     * Returns true only when both tables exist and the target has zero rows. A missing table or a
     * target with any rows gives false, so a partly filled target is never topped up.
     */
    private boolean existTableAndNeedTransform(String dbKey, String srcTable, String targetTable) {
        boolean srcExist = DB.exitsTable(DBRoute.of(dbKey), srcTable);
        boolean targetExist = DB.exitsTable(DBRoute.of(dbKey), targetTable);
        if (srcExist && targetExist) {
            Long count = DB.query(DBRoute.of(dbKey), "SELECT COUNT(1) FROM " + targetTable, rs -> {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                // Falls back to 0 if the count query returns no row, which treats the target as
                // empty.
                return 0L;
            });
            return count == 0;
        }
        return false;
    }
}
