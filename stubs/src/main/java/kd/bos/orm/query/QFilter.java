/*
 * Stand-in for the platform's kd.bos.orm.query.QFilter, written from its callers: a condition on an
 * entity's property ("=", "in", or another comparison), to which and/or join further filters. They
 * change the filter they are called on and return it. A property that is a number is a literal.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    /**
     * The joined filters, each with its "AND" or "OR".
     */
    private final List<Object[]> nests = new ArrayList<>(4);

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    /**
     * @param columns gives the SQL column of a property
     * @param params receives the values, in the order of their places
     * @return the filter as a SQL condition
     */
    public String toSql(Function<String, String> columns, List<Object> params) {
        String column = property.matches("-?\\d+") ? property : columns.apply(property);
        StringBuilder sql = new StringBuilder();
        if (isIn()) {
            Collection<?> values = getValues();
            sql.append(values.isEmpty() ? "1 = 0"
                    : column + " " + cp + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
            params.addAll(values);
        } else {
            sql.append(column).append(' ').append(cp).append(" ?");
            params.add(value);
        }
        for (Object[] nest : nests) {
            sql.insert(0, '(').append(' ').append(nest[0]).append(' ')
                    .append(((QFilter) nest[1]).toSql(columns, params)).append(')');
        }
        return sql.toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp).append(' ').append(isIn()
                ? getValues().stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")")) : value);
        nests.forEach(nest -> text.append(' ').append(nest[0]).append(' ').append(nest[1]));
        return text.toString();
    }

    private boolean isIn() {
        return cp.toLowerCase().endsWith("in");
    }

    private Collection<?> getValues() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }
}
