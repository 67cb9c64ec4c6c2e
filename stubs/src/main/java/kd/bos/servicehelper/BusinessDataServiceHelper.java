/*
 * Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper, written from its
 * callers: whole objects read through the ORM, references nested one level deep.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * @return the object with that id, or null
     */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return ORM.create().load(entity, new QFilter[] {new QFilter("id", "=", pk)}).stream().findFirst().orElse(null);
    }

    /**
     * @param fields the properties the caller reads; the objects are whole, so they hold them all
     * @return the objects by id
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>(16);
        ORM.create().load(entity, filters).forEach(object -> objects.put(object.getPkValue(), object));
        return objects;
    }
}
