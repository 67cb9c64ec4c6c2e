/*
 * Stand-in for the platform's permission service, written from its callers: a data rule is a row of
 * t_perm_datarule, the condition "fproperty = fvalue" on the entity.
 */
package kd.bos.permission.service;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;

public class PermissionServiceImpl implements PermissionService {

    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entity, String permItemId, List<Long> orgIds) {
        String sql = "select fproperty, fvalue from t_perm_datarule where fuserid = ? and fentity = ?";
        return DB.query(DBRoute.base, sql, new Object[] {userId, entity}, rs -> {
            QFilter rule = null;
            while (rs.next()) {
                QFilter filter = new QFilter(rs.getString(1), "=", rs.getString(2));
                rule = null == rule ? filter : rule.and(filter);
            }
            return rule;
        });
    }
}
