/*
 * Shared helpers for controlled base data: flag checks on the entity's control settings, reading a
 * long id from a DynamicObject property, a child-to-parent organization map inside the entity's
 * control view, and removal of usage rows when records are deleted. Each flag check runs its own
 * settings query.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 基础资料公共服务
 */
public class BaseDataCommonService {

    /**
     * 是否新单据模型
     */
    public static boolean isNewModel(String entity) {
        return BaseDataServiceHelper.isCtrlSettingOn(entity, "fnewmodel");
    }

    /**
     * 是否树形基础资料
     */
    public static boolean isTreeType(String entity) {
        return BaseDataServiceHelper.isCtrlSettingOn(entity, "ftreetype");
    }

    /**
     * 主数据是否另一实体（编码取 masterid.number）
     */
    public static boolean isOtherMasterIdType(String entity) {
        return BaseDataServiceHelper.isCtrlSettingOn(entity, "fothermaster");
    }

    /**
     * @return 引用属性取其主键，否则取数值；没有值时为0
     */
    public static Long getLongPropertyFromDynamicObject(DynamicObject data, String prop) {
        // A reference property yields its primary key cast to Long, a numeric one its long value,
        // and null or any other type gives 0.
        Object value = data.get(prop);
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * 实体控制视图中，各组织到顶级组织路径上的 下级 → 上级
     * @param orgIds   组织
     * @param topOrgId 顶级组织
     * @param entity   实体编码
     */
    public Map<Long, Long> getChild2ParentOrgMap(List<Long> orgIds, Long topOrgId, String entity) {
        // The entity must have a control view; its number selects the view for the superior
        // lookup.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Map<Long, Long> child2ParentOrgMap = new HashMap<>(16);
        OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), orgIds).forEach((orgId, superiors) -> {
            List<Long> path = new ArrayList<>(superiors);
            path.add(orgId);
            // Each entry is mapped to the one before it, starting just after topOrgId, so pairs
            // above the top are skipped; if topOrgId is absent, indexOf gives -1, max makes it 0
            // and the walk starts at index 1. Example: superiors [1, 5, 9], organization 12, top
            // 5: path [1, 5, 9, 12] gives 9→5 and 12→9.
            for (int i = Math.max(path.indexOf(topOrgId), 0) + 1; i < path.size(); i++) {
                child2ParentOrgMap.put(path.get(i), path.get(i - 1));
            }
        });
        return child2ParentOrgMap;
    }

    /**
     * 新模型删除数据：删除其使用关系（使用注册表与使用范围表），清除使用组织的过滤缓存
     * @param dataInfos   删除的数据
     * @param entity      实体编码
     * @param createOrgId 创建组织
     */
    public void deleteData(DynamicObject[] dataInfos, String entity, Long createOrgId) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        // One parameter row per deleted record, reused by the IN query and both batch deletes.
        List<Object[]> params = new ArrayList<>(dataInfos.length);
        for (DynamicObject dataInfo : dataInfos) {
            params.add(new Object[]{dataInfo.getPkValue()});
        }
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fuseorgid from " + dt.getAlias() + "_U where")
                .appendIn("fdataid", params.stream().map(p -> p[0]).toArray());
        // Usage organizations are read before the deletes, since afterwards the _U rows naming
        // them are gone.
        Set<Long> useOrgIds = DB.query(dbRoute, builder, rs -> {
            Set<Long> orgIds = new HashSet<>(16);
            while (rs.next()) {
                orgIds.add(rs.getLong(1));
            }
            return orgIds;
        });
        DB.executeBatch(dbRoute, "delete from " + dt.getAlias() + "UseReg where fdataid = ?", params);
        DB.executeBatch(dbRoute, "delete from " + dt.getAlias() + "_U where fdataid = ?", params);
        // The creating organization is evicted too, even if it has no _U row.
        useOrgIds.add(createOrgId);
        BaseDataCtrlCache.clearBaseDataFilter(entity, useOrgIds);
    }
}
