/*
 * Stand-in for the platform's kd.bos.permission.api.PermissionService, written from its callers: the
 * data rules of a user, found through ServiceFactory.
 */
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    /**
     * @return the filter of the user's data rules on the entity, or null when there is none
     */
    QFilter getDataRuleWithoutDim(long userId, String appId, String entity, String permItemId, List<Long> orgIds);
}
