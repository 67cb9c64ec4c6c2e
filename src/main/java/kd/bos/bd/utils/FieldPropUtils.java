/*
 * Joins field names with commas into a select list, e.g. {"id", "number"} gives "id,number".
 */
package kd.bos.bd.utils;

/**
 * 字段属性工具
 */
public class FieldPropUtils {

    private FieldPropUtils() {
    }

    /**
     * @return 查询字段，逗号分隔
     */
    public static String getSelectField(String[] fields) {
        return String.join(",", fields);
    }
}
