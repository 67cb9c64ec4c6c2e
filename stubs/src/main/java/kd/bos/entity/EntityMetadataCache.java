/*
 * Stand-in for the platform's kd.bos.entity.EntityMetadataCache, written from its callers: reads an
 * entity's row of t_meta_entity.
 */
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        String sql = "select fnumber, ftablename, fdbroutekey, fbizappnumber, fname, frefs from t_meta_entity where fnumber = ?";
        MainEntityType type = DB.query(DBRoute.base, sql, new Object[] {entity}, rs -> rs.next()
                ? new MainEntityType(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6))
                : null);
        if (null == type) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return type;
    }
}
