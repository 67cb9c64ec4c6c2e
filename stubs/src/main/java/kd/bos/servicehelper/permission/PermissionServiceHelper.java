/*
 * Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper, written from
 * its callers: a permission item is granted by a row of t_perm_userperm.
 */
package kd.bos.servicehelper.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /**
     * @return 1 when the user holds the permission item on the entity in the org, else 0
     */
    public static int checkPermission(long userId, String dimType, Long orgId, String appId, String entity, String permItemId) {
        String sql = "select 1 from t_perm_userperm where fuserid = ? and forgid = ? and fentity = ? and fpermitemid = ?";
        return DB.query(DBRoute.base, sql, new Object[] {userId, orgId, entity, permItemId}, rs -> rs.next() ? 1 : 0);
    }
}
