/*
 * Cancels assignments of one entity: it deletes each given data and organization pair from both
 * the UseReg and _U tables, evicts the affected organizations from the filter cache, then writes
 * one operation log. The operating organization and application id come from the setters and are
 * logged as null if never set.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 基础资料分配服务（新模型）
 */
public class BaseDataAssignService {

    private static final String SYSTEM_TYPE = "bos-mservice-bd";

    private final String entity;

    /**
     * 操作组织
     */
    private Long opOrgId;

    private String appId;

    public BaseDataAssignService(String entity) {
        this.entity = entity;
    }

    public void setOpOrgId(Long opOrgId) {
        this.opOrgId = opOrgId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 取消分配：删除使用注册表与使用范围表中的数据与组织组合，清除缓存，记录操作日志
     * @param cancelData 数据 → 取消分配的组织
     */
    public void cancelAssign(Map<Long, Set<Long>> cancelData) {
        List<Object[]> params = new ArrayList<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        // Flattens the map into one parameter row per pair, e.g. {1001: {10, 20}} gives rows
        // (1001, 10) and (1001, 20), and collects organizations 10 and 20 for cache eviction.
        cancelData.forEach((dataId, dataOrgIds) -> dataOrgIds.forEach(orgId -> {
            params.add(new Object[]{dataId, orgId});
            orgIds.add(orgId);
        }));
        // With no pairs, nothing is deleted and no log is written.
        if (params.isEmpty()) {
            return;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        DB.executeBatch(dbRoute, "delete from " + dt.getAlias() + "UseReg where fdataid = ? and fuseorgid = ?", params);
        DB.executeBatch(dbRoute, "delete from " + dt.getAlias() + "_U where fdataid = ? and fuseorgid = ?", params);
        // Eviction runs after both deletes so the next getBaseDataFilter for these organizations
        // re-reads the _U table; it is per organization, so their other cached data is reloaded as
        // well.
        BaseDataCtrlCache.clearBaseDataFilter(entity, orgIds);

        OpLogAppInfo log = new OpLogAppInfo();
        log.setUserID(RequestContext.get().getCurrUserId());
        log.setOrgID(opOrgId);
        log.setBizAppID(appId);
        log.setBizObjID(entity);
        log.setOpTime(new Date());
        log.setOpName("Cancel Assign", new MultiLangEnumBridge("取消分配", "BaseDataAssignService_0", SYSTEM_TYPE));
        // The count is the number of pairs, not of distinct data records.
        log.setOpDesc(new MultiLangEnumBridge("取消分配了%1$s条使用关系。", "BaseDataAssignService_1", SYSTEM_TYPE),
                String.valueOf(params.size()));
        LogServiceHelper.addBatchLog(Collections.singletonList(log));
    }
}
