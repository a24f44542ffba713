/*
 * Stand-in for the neighbouring mrp app's MRP engine (service IMRPRunnerApi): runs the
 * calculation of an mrp_caculate_log record, moving its calculatestatus from B (running) to C
 * (finished), and saves it.
 */
package kd.mmc.mrp.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MRPRunnerApiImpl {

    public void pomStarter(DynamicObject caculateLog) {
        if ("B".equals(caculateLog.getString("calculatestatus"))) {
            caculateLog.set("calculatestatus", "C");
            SaveServiceHelper.save(new DynamicObject[]{caculateLog});
        }
    }
}
