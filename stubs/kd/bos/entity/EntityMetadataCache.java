/*
 * Stand-in for the ERP platform: the metadata of an entity, built from the records the store
 * holds for it (the union of their properties; the primary key "id" is a long).
 */
package kd.bos.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.DataStore;

public class EntityMetadataCache {

    public static DynamicObjectType getDataEntityType(String entityName) {
        Set<String> properties = new LinkedHashSet<>();
        properties.add("id");
        for (DynamicObject record : DataStore.records(entityName)) {
            properties.addAll(record.getDataEntityType().getProperties().keySet());
        }
        return new DynamicObjectType(entityName, properties);
    }
}
