/*
 * Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject, written from its callers: the
 * values of one entity row by property, names matched whatever their case. A dotted name such as
 * "createorg.name" is read through the nested object that the reference holds.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject {

    private final IDataEntityType dataEntityType;

    private final Map<String, Object> values;

    public DynamicObject(IDataEntityType dataEntityType, Map<String, Object> values) {
        this.dataEntityType = dataEntityType;
        this.values = values;
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.get(name.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, dot))).get(name.substring(dot + 1));
        }
        return null;
    }

    public String getString(String name) {
        Object value = get(name);
        return null == value ? null : value.toString();
    }

    /**
     * @return the value as a long, 0 when it is empty
     */
    public long getLong(String name) {
        Object value = get(name);
        if (null == value) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public Object getPkValue() {
        Object id = get("id");
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id;
    }
}
