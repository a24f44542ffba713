/*
 * Stand-in for the ERP platform: an upgrade step, called before and after the upgrade SQL of a
 * version runs. A step overrides the calls it needs; the others return null.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    default UpgradeResult execute(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }
}
