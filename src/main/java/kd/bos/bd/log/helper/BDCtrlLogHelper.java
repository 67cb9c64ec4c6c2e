/*
 * Writes control logs for a cancel-assignment run. It looks up data numbers and organization names
 * in two queries, formats one localized entry per CancelAssignResult, and saves all entries in one
 * batch call tagged with the request's operating organization.
 */
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 管控日志
 */
public class BDCtrlLogHelper {

    private static final String SYSTEM_TYPE = "bos-mservice-bd";

    private BDCtrlLogHelper() {
    }

    /**
     * 记录取消分配的管控日志，每个结果一条
     * @param entity  实体编码
     * @param dataIds 取消分配的数据
     * @param orgIds  取消分配的组织
     * @param results 取消分配结果
     * @param keyWord 搜索关键字
     */
    public static void saveCancelAssignLog(String entity, List<Long> dataIds, List<Long> orgIds,
            List<CancelAssignResult> results, String keyWord) {
        // No results means nothing to log, and the metadata and name lookups are skipped too.
        if (CollectionUtils.isEmpty(results)) {
            return;
        }
        String appNumber = EntityMetadataCache.getDataEntityType(entity).getBizAppNumber();
        // Ids missing from this lookup later fall back to the id as text, e.g. data 1001 with no
        // row is shown as "1001".
        Map<Long, String> numberMap = new HashMap<>(dataIds.size());
        QueryServiceHelper.query(entity, "id,number", new QFilter[]{new QFilter("id", "in", dataIds)})
                .forEach(data -> numberMap.put(data.getLong("id"), data.getString("number")));
        Map<Long, String> orgNameMap = new HashMap<>(orgIds.size());
        QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", orgIds)})
                .forEach(org -> orgNameMap.put(org.getLong("id"), org.getString("name")));
        MultiLangEnumBridge opName = new MultiLangEnumBridge("取消分配", "BDCtrlLogHelper_0", SYSTEM_TYPE);
        MultiLangEnumBridge desc = new MultiLangEnumBridge("%1$s：在组织【%2$s】取消分配%3$s", "BDCtrlLogHelper_1", SYSTEM_TYPE);
        // The operating organization comes from the current request, not from the results.
        Long opOrgId = RequestContext.get().getOrgId();
        List<BaseDataCtrlLog> logs = new ArrayList<>(results.size());
        for (CancelAssignResult result : results) {
            // A result's organizations are joined with commas, each shown by name or by its id
            // when no name was found; an empty or null list gives an empty string.
            String orgNames = CollectionUtils.isEmpty(result.getOrgIds()) ? "" : result.getOrgIds().stream()
                    .map(orgId -> orgNameMap.getOrDefault(orgId, String.valueOf(orgId))).collect(Collectors.joining(","));
            // The three values fill %1$s, %2$s and %3$s of desc: the data number, the organization
            // names, and the outcome text, which for a failure appends the error message.
            String[] args = {numberMap.getOrDefault(result.getDataId(), String.valueOf(result.getDataId())), orgNames,
                result.isSuccess() ? "成功。" : "失败：" + result.getErrorMsg()};
            // The text is formatted once here, and the bridge and raw args set below are stored
            // with it as well.
            BaseDataCtrlLog log = new BaseDataCtrlLog(appNumber, entity, opName.loadKDString(), opOrgId,
                    String.format(desc.loadKDString(), (Object[]) args));
            log.setOpKey("unassign");
            log.setOpNameBridge(opName);
            log.setMultiLangDesc(desc);
            log.setArgs(args);
            log.setKeyWord(keyWord);
            logs.add(log);
        }
        BDCtrlLogServiceHelper.saveLogBatch(logs);
    }
}
