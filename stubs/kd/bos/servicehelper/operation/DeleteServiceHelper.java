/*
 * Stand-in for the ERP platform: deletes the stored records that meet the filters.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;

public class DeleteServiceHelper {

    /** Deletes the matching records of the entity and gives their number. */
    public static int delete(String entityName, QFilter[] filters) {
        DynamicObject[] records = BusinessDataServiceHelper.load(entityName, "id", filters);
        for (DynamicObject record : records) {
            DataStore.remove(entityName, record.getPkValue());
        }
        return records.length;
    }
}
