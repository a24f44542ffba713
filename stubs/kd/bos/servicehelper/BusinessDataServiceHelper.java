/*
 * Stand-in for the ERP platform: loads copies of the stored records that meet the filters (a
 * condition on an entry path holds when any entry row meets it). The whole record is copied,
 * whatever the select list, so a save of the copy writes back all of it.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.EntityQuery;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (EntityQuery.Context context : EntityQuery.contexts(entityName, new ArrayList<>(), filters)) {
            records.putIfAbsent(context.getRecord().getPkValue(), context.getRecord().copy());
        }
        return records.values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = DataStore.find(type.getName(), pk);
            if (record != null) {
                records.add(record.copy());
            }
        }
        return records.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject record = DataStore.find(entityName, pk);
        return record == null ? null : record.copy();
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** A new, unsaved record of the entity. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName, null));
    }
}
