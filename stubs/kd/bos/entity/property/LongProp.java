/*
 * Stand-in for the ERP platform: a property holding a long value, such as a primary key.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class LongProp implements ISimpleProperty {
}
