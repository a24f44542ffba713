/*
 * Adds permission items for three pom entities by passing a fixed table of rows to
 * AppendPermBySureAppEntPermItemUtil.upgrade after the upgrade SQL runs. The result is flagged at
 * warning level. It reports success only when the returned PermResult is ok; otherwise it carries
 * the utility's collected process text, or the exception message, as error info.
 */
package kd.mmc.pom.mservice.upgrade.permission;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermBySureAppEntPermItemUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class PermissionItemUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PermissionItemUpgradeService.class);

    public static String APP_POM = "064+TL0DU6T9";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbkey, String sqlFileName) {
        // Each row repeats APP_POM and the entity number in the first and fourth, and second and
        // fifth, positions, differs only in the third and sixth values, and ends with null.
        List<Object[]> old2NewPermMapList = Arrays.asList(
                new Object[][]{{APP_POM, "pom_prodwipbill", "47150e89000000ac", APP_POM, "pom_prodwipbill", "51CML18UTSZC", null},
                        {APP_POM, "pom_planprogram", "47150e89000000ac", APP_POM, "pom_planprogram", "51D5V3XMATWQ", null},
                        {APP_POM, "pom_mftorderreport", "14+CWUFOKFV4", APP_POM, "pom_mftorderreport", "51GXEFF7Z+09", null}}
        );
        UpgradeResult result = new UpgradeResult();
        // 设置升级记录为warning级别
        result.setEl("warning");
        // Exceptions are caught and logged with their stack trace, so the method always returns a
        // result instead of throwing.
        try {
            result.setLog("Permission item upgrade service starts.");
            StringBuilder processInfo = new StringBuilder();
            // processInfo collects the utility's messages and is read only when the upgrade is not
            // ok.
            PermResult upgradeResult = AppendPermBySureAppEntPermItemUtil.upgrade(old2NewPermMapList, processInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(processInfo.toString());
                // The log text is replaced only on failure; on success it keeps the start message.
                result.setLog("Permission item upgrade service finish.");
            }
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = "An exception occurred in the permission item upgrade service.";
            logger.error(errorInfo + ExceptionUtils.getExceptionStackTraceMessage(e), e);
        }
        return result;
    }
}
