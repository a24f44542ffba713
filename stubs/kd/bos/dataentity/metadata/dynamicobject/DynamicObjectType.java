/*
 * Stand-in for the ERP platform: the type of a record, its entity name and the properties it
 * holds. The primary key "id" is a long property.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.property.LongProp;

public class DynamicObjectType {

    private static final ISimpleProperty PLAIN_PROPERTY = new ISimpleProperty() {
    };

    private final String name;
    private final Map<String, ISimpleProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, Collection<String> propertyNames) {
        this.name = name;
        if (propertyNames != null) {
            for (String property : propertyNames) {
                properties.put(property, "id".equals(property) ? new LongProp() : PLAIN_PROPERTY);
            }
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, ISimpleProperty> getProperties() {
        return properties;
    }

    public ISimpleProperty getPrimaryKey() {
        return new LongProp();
    }
}
