/*
 * Upgrade step that adds supply rule data for the pom_mftorder form by submitting a one-time task
 * to a thread pool and returning at once. The returned UpgradeResult is freshly created and does
 * not reflect the task's outcome. An exception inside the task is only logged with its stack
 * trace.
 */
package kd.mmc.pom.mservice.upgrade;

import kd.bd.mpdm.business.upgrade.SupplyRuleUpgradeServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

/**
 * 增加供应策略数据
 */
public class PomSupplyRuleUpgradeServiceImpl implements IUpgradeService{

    private static final Log logger = LogFactory.getLog(PomSupplyRuleUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        ThreadPools.executeOnce("PomSupplyRuleUpgradeServiceImpl",()->{
            try {
                SupplyRuleUpgradeServiceHelper.upgradeSupplyRule("pom_mftorder");
            }  catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        });

        return new UpgradeResult();
    }
}
