/*
 * Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper, written from its callers: flat
 * objects and rows read through the ORM, keyed by the select strings as written.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, -1);
    }

    /**
     * @return the first object found, or null
     */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection objects = query(entity, fields, filters, 1);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return ORM.create().queryDataSet(algoKey, entity, fields, filters, orderBy, top);
    }

    private static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int top) {
        ORM orm = ORM.create();
        MainEntityType type = orm.getDataEntityType(entity);
        DynamicObjectCollection objects = new DynamicObjectCollection();
        orm.query(entity, fields, filters, null, top).forEach(values -> objects.add(new DynamicObject(type, values)));
        return objects;
    }
}
