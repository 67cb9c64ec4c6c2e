/*
 * Stand-in for the platform's kd.bos.algo.Row, written from its callers: one row read from the
 * database, its columns found by name whatever their case.
 */
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String name) {
        Object value = values.get(name);
        return null == value ? null : value.toString();
    }

    /**
     * @return the column as a Long, null for SQL NULL
     */
    public Long getLong(String name) {
        Object value = values.get(name);
        if (null == value) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
