/*
 * Stand-in for the ERP platform: writes records back to the store (a new record, or a new entry
 * row, gets an id).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject record : dataEntities) {
            String entityName = record.getDataEntityType().getName();
            DataStore.giveIds(record);
            DataStore.put(entityName, record.copy());
        }
        return dataEntities;
    }
}
