/*
 * Decides, for every requested data and organization pair, whether it may be passed to
 * cancelAssign. It loads existing assignments, the subordinates of each requested organization in
 * the control view, and display names, then fills cancelData with the allowed pairs and result
 * with one entry per refused pair plus one success entry per data record. Both collections keep
 * growing if validate is called again on the same instance.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 取消分配接口校验（新模型）：已分配、且下级组织没有仍持有分配的数据与组织组合可取消，其余记为失败
 */
public class BaseDataCancelAssignAPIValidator {

    private static final String SYSTEM_TYPE = "bos-mservice-bd";

    private final String entity;

    /**
     * Failure entries hold one organization each; a success entry holds all allowed organizations
     * of one data record.
     */
    private final List<CancelAssignResult> result = new ArrayList<>(16);

    /**
     * 可取消分配的数据 → 组织
     */
    private final Map<Long, Set<Long>> cancelData = new HashMap<>(16);

    public BaseDataCancelAssignAPIValidator(String entity) {
        this.entity = entity;
    }

    /**
     * @return 是否有可取消分配的数据
     */
    public boolean validate(Set<Long> dataIds, Set<Long> orgIds) {
        // 各数据已分配的使用组织（按自由分配查询，不过滤CU）
        Map<Long, List<Long>> assignedMap = new AssignQueryService(entity).assignQueryByData(new ArrayList<>(dataIds), null, "2");
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Map<Long, List<Long>> subOrgIdsMap = OrgUnitServiceHelper.getAllSubordinateOrgMap((Long) ctrlView.getPkValue(),
                new ArrayList<>(orgIds), false);
        Map<Long, String> numberMap = getNameMap(entity, "number", dataIds);
        Map<Long, String> orgNameMap = getNameMap("bos_org", "name", orgIds);
        String notAssignedMsg = ResManager.loadKDString("%1$s：未分配给组织【%2$s】，不能取消分配。",
                "BaseDataCancelAssignAPIValidator_0", SYSTEM_TYPE);
        String subAssignedMsg = ResManager.loadKDString("%1$s：在【%2$s】取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。",
                "BaseDataCancelAssignAPIValidator_1", SYSTEM_TYPE);
        for (Long dataId : dataIds) {
            // A record with no assignment gets an empty list, so every pair for it fails as not
            // assigned.
            List<Long> assignedOrgIds = assignedMap.getOrDefault(dataId, new ArrayList<>(0));
            for (Long orgId : orgIds) {
                String msg = null;
                if (!assignedOrgIds.contains(orgId)) {
                    msg = notAssignedMsg;
                } else if (subOrgIdsMap.get(orgId).stream().anyMatch(sub -> assignedOrgIds.contains(sub) && !orgIds.contains(sub))) {
                    msg = subAssignedMsg;
                }
                if (null == msg) {
                    cancelData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(orgId);
                } else {
                    // Names missing from the lookups print as "null" in the message.
                    addResult(dataId, Set.of(orgId), false, String.format(msg, numberMap.get(dataId), orgNameMap.get(orgId)));
                }
            }
            // Success is added after the inner loop, so all allowed organizations of a record
            // share one entry.
            if (cancelData.containsKey(dataId)) {
                addResult(dataId, cancelData.get(dataId), true, "");
            }
        }
        // True when at least one pair may be cancelled, even if others failed.
        return !cancelData.isEmpty();
    }

    public List<CancelAssignResult> getResult() {
        return result;
    }

    public Map<Long, Set<Long>> getCancelData() {
        return cancelData;
    }

    private void addResult(Long dataId, Set<Long> orgIds, boolean success, String errorMsg) {
        CancelAssignResult cancelAssignResult = new CancelAssignResult();
        cancelAssignResult.setDataId(dataId);
        cancelAssignResult.setOrgIds(new ArrayList<>(orgIds));
        cancelAssignResult.setSuccess(success);
        cancelAssignResult.setErrorMsg(errorMsg);
        result.add(cancelAssignResult);
    }

    /**
     * Works for any entity with an id column; ids with no row are absent from the map.
     */
    private static Map<Long, String> getNameMap(String entity, String field, Set<Long> ids) {
        Map<Long, String> nameMap = new HashMap<>(ids.size());
        QueryServiceHelper.query(entity, "id," + field, new QFilter[]{new QFilter("id", "in", ids)})
                .forEach(obj -> nameMap.put(obj.getLong("id"), obj.getString(field)));
        return nameMap;
    }
}
