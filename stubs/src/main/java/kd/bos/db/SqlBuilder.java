/*
 * Stand-in for the platform's kd.bos.db.SqlBuilder, written from its callers: SQL pieces joined with
 * a space, with their parameters.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>(16);

    public SqlBuilder append(String piece, Object... pieceParams) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(piece);
        Collections.addAll(params, pieceParams);
        return this;
    }

    /**
     * Appends "field in (?,?,…)", or "1 = 0" for an empty set.
     */
    public SqlBuilder appendIn(String field, Object[] values) {
        if (values.length == 0) {
            return append("1 = 0");
        }
        return append(field + " in (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values.toArray());
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
