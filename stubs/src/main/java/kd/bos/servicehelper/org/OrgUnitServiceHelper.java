/*
 * Stand-in for the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper, written from its
 * callers: the org tree of a view (named by number or id) as t_org_structure holds it.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;

public class OrgUnitServiceHelper {

    /**
     * How the org tree's long numbers are written.
     */
    public static class OrgSeparation {

        private final String longNumberSep;

        OrgSeparation(String longNumberSep) {
            this.longNumberSep = longNumberSep;
        }

        public String getLongNumberSep() {
            return longNumberSep;
        }
    }

    private static final OrgSeparation SEPARATION = new OrgSeparation("!");

    private OrgUnitServiceHelper() {
    }

    public static OrgSeparation getOrgSeparation() {
        return SEPARATION;
    }

    /**
     * @return the org's superiors, from the top down to its direct parent
     */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId) {
        return superiors(getParentMap(getViewId(viewNumber)), orgId);
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parentMap = getParentMap(getViewId(viewNumber));
        Map<Long, List<Long>> result = new HashMap<>(16);
        orgIds.forEach(orgId -> result.put(orgId, superiors(parentMap, orgId)));
        return result;
    }

    /**
     * @return the orgs' subordinates at any depth, with the orgs themselves when withSelf
     */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean withSelf) {
        Set<Long> result = new LinkedHashSet<>(16);
        getAllSubordinateOrgMap(getViewId(viewNumber), orgIds, withSelf).values().forEach(result::addAll);
        return new ArrayList<>(result);
    }

    public static Map<Long, List<Long>> getAllSubordinateOrgMap(Long viewId, List<Long> orgIds, boolean withSelf) {
        Map<Long, List<Long>> children = new HashMap<>(16);
        getParentMap(viewId).forEach((org, parent) -> children.computeIfAbsent(parent, k -> new ArrayList<>(10)).add(org));
        Map<Long, List<Long>> result = new LinkedHashMap<>(16);
        for (Long orgId : orgIds) {
            List<Long> subordinates = new ArrayList<>(16);
            if (withSelf) {
                subordinates.add(orgId);
            }
            List<Long> pending = new ArrayList<>(children.getOrDefault(orgId, new ArrayList<>(0)));
            while (!pending.isEmpty()) {
                Long sub = pending.remove(0);
                if (!subordinates.contains(sub)) {
                    subordinates.add(sub);
                    pending.addAll(children.getOrDefault(sub, new ArrayList<>(0)));
                }
            }
            result.put(orgId, subordinates);
        }
        return result;
    }

    /**
     * @return the view's top org above the first org of the range
     */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        Long orgId = param.getOrgRangeList().get(0);
        List<Long> superiors = superiors(getParentMap(param.getOrgViewId()), orgId);
        return new TreeNode(String.valueOf(superiors.isEmpty() ? orgId : superiors.get(0)));
    }

    private static List<Long> superiors(Map<Long, Long> parentMap, Long orgId) {
        List<Long> superiors = new ArrayList<>(10);
        Long parent = parentMap.get(orgId);
        while (null != parent && !superiors.contains(parent)) {
            superiors.add(0, parent);
            parent = parentMap.get(parent);
        }
        return superiors;
    }

    /**
     * @return org → parent org in the view, for the orgs that have a parent
     */
    private static Map<Long, Long> getParentMap(Long viewId) {
        String sql = "select forgid, fparentid from t_org_structure where fviewid = ? and fparentid <> 0";
        return DB.query(DBRoute.base, sql, new Object[] {viewId}, rs -> {
            Map<Long, Long> parentMap = new HashMap<>(16);
            while (rs.next()) {
                parentMap.put(rs.getLong(1), rs.getLong(2));
            }
            return parentMap;
        });
    }

    private static Long getViewId(String viewNumber) {
        String sql = "select fid from t_org_viewschema where fnumber = ? or cast(fid as varchar(20)) = ?";
        return DB.query(DBRoute.base, sql, new Object[] {viewNumber, viewNumber}, rs -> rs.next() ? rs.getLong(1) : null);
    }
}
