/*
 * Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityType, written from its callers:
 * an entity's name, its table (alias) and its database route.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    String getAlias();

    String getDBRouteKey();
}
