/*
 * Stand-in for the platform's data-entity marker interface: DynamicObject implements it so that
 * OrmUtils.clone can take a record or a bill.
 */
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
}
