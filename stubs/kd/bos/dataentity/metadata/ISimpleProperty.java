/*
 * Stand-in for the ERP platform: a simple (non-collection) property of an entity.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty {
}
