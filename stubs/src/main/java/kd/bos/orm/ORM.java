/*
 * Stand-in for the platform's kd.bos.orm.ORM, written from its callers: reads entities by property
 * over their tables (t_meta_entity). A property "p.id" of a reference is its own column, "p.x" joins
 * the referenced entity's table. Queries give flat rows keyed by the select strings as written; whole
 * objects hold every column, with references nested one level deep.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public MainEntityType getDataEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, fields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<Row> rows = new ArrayList<>(16);
        query(entity, fields, filters, orderBy, top).forEach(values -> rows.add(new Row(values)));
        return new DataSet(rows);
    }

    /**
     * @param orderBy properties, each with asc or desc, or blank
     * @param top the most rows to read, or -1 for all
     * @return flat rows keyed by the select strings as written
     */
    public List<Map<String, Object>> query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Query query = new Query(getDataEntityType(entity));
        List<String> names = Arrays.stream(fields.split(",")).map(String::trim).collect(Collectors.toList());
        String select = names.stream().map(query::column).collect(Collectors.joining(", "));
        String where = query.where(filters);
        StringBuilder sql = new StringBuilder("select ").append(select).append(query.from()).append(where);
        if (null != orderBy && !orderBy.isBlank()) {
            sql.append(" order by ").append(Arrays.stream(orderBy.trim().split("\\s*,\\s*")).map(order -> {
                String[] parts = order.split("\\s+", 2);
                return query.column(parts[0]) + (parts.length > 1 ? " " + parts[1] : "");
            }).collect(Collectors.joining(", ")));
        }
        if (top > 0) {
            sql.append(" fetch first ").append(top).append(" rows only");
        }
        return DB.query(query.route(), sql.toString(), query.params.toArray(), rs -> DB.readRows(rs, names));
    }

    /**
     * @return whole objects: every column by its property, references as the objects they point at
     */
    public DynamicObjectCollection load(String entity, QFilter[] filters) {
        MainEntityType type = getDataEntityType(entity);
        Query query = new Query(type);
        String where = query.where(filters);
        List<Map<String, Object>> rows = DB.query(query.route(), "select t0.*" + query.from() + where,
                query.params.toArray(), rs -> DB.readRows(rs, null));
        DynamicObjectCollection objects = new DynamicObjectCollection();
        for (Map<String, Object> row : rows) {
            Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            row.forEach((column, value) -> {
                String property = type.getProperty(column);
                String refEntity = type.getRefEntity(property);
                values.put(property, null == refEntity || null == value ? value : loadRef(refEntity, value));
            });
            objects.add(new DynamicObject(type, values));
        }
        return objects;
    }

    /**
     * @return the referenced row with its columns by property, its own references left as ids; null when there is none
     */
    private DynamicObject loadRef(String entity, Object id) {
        MainEntityType type = getDataEntityType(entity);
        List<Map<String, Object>> rows = DB.query(DBRoute.of(type.getDBRouteKey()),
                "select * from " + type.getAlias() + " where fid = ?", new Object[] {id}, rs -> DB.readRows(rs, null));
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        rows.get(0).forEach((column, value) -> values.put(type.getProperty(column), value));
        return new DynamicObject(type, values);
    }

    /**
     * One query on an entity's table (alias t0) with the joins its properties need.
     */
    private class Query {

        private final MainEntityType type;

        private final Map<String, String> joinAliases = new HashMap<>(4);

        private final StringBuilder joins = new StringBuilder();

        private final List<Object> params = new ArrayList<>(16);

        Query(MainEntityType type) {
            this.type = type;
        }

        String column(String property) {
            int dot = property.indexOf('.');
            if (dot < 0) {
                return "t0." + type.getColumn(property);
            }
            String ref = property.substring(0, dot);
            String sub = property.substring(dot + 1);
            String refEntity = type.getRefEntity(ref);
            if (null == refEntity) {
                throw new IllegalArgumentException(type.getName() + " has no reference " + ref);
            }
            if ("id".equalsIgnoreCase(sub)) {
                return "t0." + type.getColumn(ref);
            }
            MainEntityType refType = getDataEntityType(refEntity);
            String alias = joinAliases.computeIfAbsent(ref.toLowerCase(), k -> {
                String joinAlias = "t" + (joinAliases.size() + 1);
                joins.append(" left join ").append(refType.getAlias()).append(' ').append(joinAlias)
                        .append(" on ").append(joinAlias).append(".fid = t0.").append(type.getColumn(ref));
                return joinAlias;
            });
            return alias + "." + refType.getColumn(sub);
        }

        String where(QFilter[] filters) {
            if (null == filters || filters.length == 0) {
                return "";
            }
            return Arrays.stream(filters).map(filter -> filter.toSql(this::column, params))
                    .collect(Collectors.joining(" and ", " where ", ""));
        }

        String from() {
            return " from " + type.getAlias() + " t0" + joins;
        }

        DBRoute route() {
            return DBRoute.of(type.getDBRouteKey());
        }
    }
}
