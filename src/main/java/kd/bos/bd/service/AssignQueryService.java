/*
 * Reads assignment relations of one entity from its database: the organizations each record is
 * assigned to, the control-unit organizations below an organization in a view, and the data an
 * organization may use under an assignment-type strategy. The first method calls the second under
 * the stepwise strategy to keep only those control units.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 分配查询服务
 */
public class AssignQueryService {

    private final String entity;

    public AssignQueryService(String entity) {
        this.entity = entity;
    }

    /**
     * 各数据分配的使用组织
     * @param dataIds  数据
     * @param orgId    创建组织
     * @param strategy 控制策略："1"逐级分配（只取组织下级的CU），"2"自由分配
     */
    public Map<Long, List<Long>> assignQueryByData(List<Long> dataIds, Long orgId, String strategy) {
        // Only strategy "1" filters; any other value, null included, leaves cuOrgIds null and
        // keeps every assigned organization. Under "1" the entity must have a control view, since
        // its primary key is read directly.
        Collection<Long> cuOrgIds = "1".equals(strategy)
                ? getAllCuSubordinateOrgIds((Long) BaseDataServiceHelper.getCtrlview(entity).getPkValue(), orgId) : null;
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        // Only rows flagged as assigned in the entity alias's UseReg table are read, limited to
        // the given data ids.
        builder.append("select fdataid, fuseorgid from " + dt.getAlias() + "UseReg where fisassign = '1' and")
                .appendIn("fdataid", dataIds);
        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            Map<Long, List<Long>> assignMap = new HashMap<>(16);
            while (rs.next()) {
                long useOrgId = rs.getLong("fuseorgid");
                // Results are grouped by data id; a record with no kept rows is absent from the
                // map rather than mapped to an empty list.
                if (null == cuOrgIds || cuOrgIds.contains(useOrgId)) {
                    assignMap.computeIfAbsent(rs.getLong("fdataid"), k -> new ArrayList<>(10)).add(useOrgId);
                }
            }
            return assignMap;
        });
    }

    /**
     * @return 组织在视图中所有下级（不含自身）里的CU组织
     */
    public Collection<Long> getAllCuSubordinateOrgIds(Long viewId, Long orgId) {
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgMap(viewId, Collections.singletonList(orgId), false).get(orgId);
        SqlBuilder builder = new SqlBuilder();
        // Of the subordinates, only those flagged as control units in the same view are returned.
        builder.append("select forgid from t_org_structure where fviewid = ? and fisctrlunit = '1' and", viewId)
                .appendIn("forgid", subOrgIds);
        return DB.query(DBRoute.base, builder, rs -> {
            List<Long> cuOrgIds = new ArrayList<>(16);
            while (rs.next()) {
                cuOrgIds.add(rs.getLong(1));
            }
            return cuOrgIds;
        });
    }

    /**
     * @return 组织可使用的分配型数据（逐级分配或自由分配）
     */
    public List<Long> getAssignTypeDataList(String entity, Long orgId) {
        // The entity parameter shadows the field, so this method queries whichever entity is
        // passed in.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        String sql = String.format("select u.fdataid from %1$s_U u inner join %1$s m on m.fid = u.fdataid"
                + " where u.fuseorgid = ? and m.fctrlstrategy in ('1', '2')", dt.getAlias());
        return DB.query(DBRoute.of(dt.getDBRouteKey()), sql, new Object[]{orgId}, rs -> {
            List<Long> dataIds = new ArrayList<>(16);
            while (rs.next()) {
                dataIds.add(rs.getLong(1));
            }
            return dataIds;
        });
    }
}
