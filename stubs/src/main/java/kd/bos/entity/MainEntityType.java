/*
 * Stand-in for the platform's kd.bos.entity.MainEntityType, written from its callers: an entity as
 * t_meta_entity describes it, with its reference properties (property → referenced entity).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class MainEntityType implements IDataEntityType {

    private final String name;

    private final String alias;

    private final String dbRouteKey;

    private final String bizAppNumber;

    private final String caption;

    private final Map<String, String> refs = new LinkedHashMap<>(16);

    /**
     * @param refs the references as t_meta_entity.frefs lists them, e.g. "createorg:bos_org,parent:bd_material"
     */
    public MainEntityType(String name, String alias, String dbRouteKey, String bizAppNumber, String caption, String refs) {
        this.name = name;
        this.alias = alias;
        this.dbRouteKey = dbRouteKey;
        this.bizAppNumber = bizAppNumber;
        this.caption = caption;
        if (null != refs && !refs.isBlank()) {
            for (String ref : refs.split(",")) {
                String[] pair = ref.trim().split(":");
                this.refs.put(pair[0].trim().toLowerCase(), pair[1].trim());
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public String getAppId() {
        return BizAppServiceHelp.getAppIdByAppNumber(bizAppNumber);
    }

    public String getCaption() {
        return caption;
    }

    /**
     * @return the entity a reference property points at, or null for a plain property
     */
    public String getRefEntity(String property) {
        return refs.get(property.toLowerCase());
    }

    /**
     * The column of a property: id → fid; a reference p → fpid, or fp where p ends in id; a plain p → fp.
     */
    public String getColumn(String property) {
        String prop = property.toLowerCase();
        if ("id".equals(prop)) {
            return "fid";
        }
        return refs.containsKey(prop) && !prop.endsWith("id") ? "f" + prop + "id" : "f" + prop;
    }

    /**
     * The property a column holds, the reverse of {@link #getColumn(String)}.
     */
    public String getProperty(String column) {
        String col = column.toLowerCase();
        for (String ref : refs.keySet()) {
            if (getColumn(ref).equals(col)) {
                return ref;
            }
        }
        return "fid".equals(col) ? "id" : col.substring(1);
    }
}
