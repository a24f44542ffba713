/*
 * Stand-in for the neighbouring mpdm module's supply-rule upgrade: the supply rule of a form is a
 * record of mpdm_supplyrule with its formid.
 */
package kd.bd.mpdm.business.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SupplyRuleUpgradeServiceHelper {

    public static final String ENTITY = "mpdm_supplyrule";

    /** Adds the supply-rule record of formId unless it is there already. */
    public static void upgradeSupplyRule(String formId) {
        if (QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{new QFilter("formid", "=", formId)}) != null) {
            return;
        }
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        rule.set("formid", formId);
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }
}
