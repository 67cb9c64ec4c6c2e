/*
 * Answers which use organizations each given record of a controlled base-data entity has been
 * assigned to, as seen from one creating control-unit organization. assignQueryByData first runs
 * validate, which checks the parameters, that orgId is a CU, the "assign query" permission, the
 * data rules and the 5000-id limit, and then sorts the usable ids into the free-assignment and
 * step-assignment sets of QueryContext. Those two sets are the state shared between the steps:
 * validation fills them and the lookup reads only them, so validation must come first. New-model
 * entities delegate the lookup to AssignQueryService, while others read the usereg table directly
 * and keep step-assigned rows only for subordinate CUs. getBaseDataIdsFromDb separately lists the
 * ids that an organization may run this query on.
 */
package kd.bos.basedata.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 分配查询（按数据）
 */
public class BaseDataQueryService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataQueryService.class);
    /**
     * 资源文件中的系统类型ID
     */
    private static final String SYSTEM_TYPE = "bos-mservice-bd";

    /**
     * 单次可查询最大数据量
     */
    private static final int MAX_DATA_SIZE = 5000;

    /**
     * @param dataIds  数据内码清单（多个）
     * @param entity   实体编码（单个）
     * @param orgId    创建组织（单个）
     * @param appId    应用标识（单个）
     * @return 各数据分配的使用组织
     */
    public AssignQueryResponse assignQueryByData(List<Long> dataIds, String entity, Long orgId, String appId) {
        // The response is returned on every path; a failing check writes its own message into it
        // before success is set to false.
        AssignQueryResponse response = new AssignQueryResponse();
        // The context carries the raw inputs plus the free and step sets that validation fills, so
        // ids rejected during validation never reach the lookup below.
        QueryContext context = new QueryContext(dataIds, entity, orgId, appId);
        try {
            // 有效性验证
            if (!validate(context, response)) {
                // The failing check already wrote errorMsg, or per-id errorMsgInfo for data-rule
                // failures, so only the flag is set here.
                response.setSuccess(false);
                return response;
            }
            // 新模型使用AssignQueryService查询
            if (BaseDataCommonService.isNewModel(entity)) {
                // The map from getData is filled in place and the response is then returned with
                // it.
                Map<Long, List<Long>> assignMap = response.getData();
                AssignQueryService service = new AssignQueryService(entity);
                // 自由分配的数据
                if (!context.freeDataSet.isEmpty()) {
                    // "2" is passed for the free set and "1" for the step set, matching the
                    // ctrlstrategy values used when sorting; an id lands in at most one set, so
                    // the two putAll calls never share a key.
                    assignMap.putAll(service.assignQueryByData(new ArrayList<>(context.freeDataSet), orgId, "2"));
                }
                // 逐级分配的数据
                if (!context.stepDataSet.isEmpty()) {
                    assignMap.putAll(service.assignQueryByData(new ArrayList<>(context.stepDataSet), orgId, "1"));
                }
                return response;
            }
            // 循环提供的数据，取各自分配的使用组织
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            Set<Long> cuOrgIds = new HashSet<>(16);
            // cuOrgIds stays empty when the entity has no control view or there is no step data,
            // and in that case every step-assigned row is dropped in the loop below.
            if (null != ctrlView && !context.stepDataSet.isEmpty()) {
                // 取当前组织下级的cu集合
                AssignQueryService service = new AssignQueryService(entity);
                cuOrgIds.addAll(service.getAllCuSubordinateOrgIds((Long) ctrlView.getPkValue(), orgId));
            }
            // The id list is rebuilt from the validated sets only; for example, an input of [10,
            // 11, 12] where 11 failed the filters queries just 10 and 12. Validation guaranteed at
            // least one set is non-empty, so the IN list is never empty.
            dataIds = new ArrayList<>(context.freeDataSet);
            dataIds.addAll(context.stepDataSet);
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
            SqlBuilder builder = new SqlBuilder();
            // Reads the assignment registrations from the table named by the entity alias plus
            // "usereg", keeping only rows flagged fisassign = '1'.
            builder.append("select fdataid,fuseorgid from ", new Object[0])
                    .append(dt.getAlias() + "usereg", new Object[0])
                    .append(" where fisassign = '1' and", new Object[0])
                    .appendIn("fdataid", dataIds.toArray());
            // Rows are grouped per data id, and a list is created only when a row is kept, so ids
            // with no kept organization are absent from the map.
            Map<Long, List<Long>> assignMap = DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
                Map<Long, List<Long>> result = new HashMap<>(16);
                while (rs.next()) {
                    Long useOrgId = rs.getLong("fuseorgid");
                    Long dataId = rs.getLong("fdataid");
                    // 自由分配的数据，全部加入结果集
                    if (context.freeDataSet.contains(dataId)) {
                        // Free-assigned data keeps every organization it is assigned to.
                        result.computeIfAbsent(dataId, k -> new ArrayList<>(10)).add(useOrgId);
                    } else if (context.stepDataSet.contains(dataId)) {
                        // 逐级分配的数据，按cu过滤
                        if (cuOrgIds.contains(useOrgId)) {
                            // Step-assigned data keeps only subordinate CUs; for example, data 10
                            // assigned to orgs 201 and 202 with cuOrgIds {201} yields 10 -> [201].
                            result.computeIfAbsent(dataId, k -> new ArrayList<>(10)).add(useOrgId);
                        }
                    }
                }
                return result;
            });
            // Direct-table results are merged into the response, as on the new-model path.
            response.getData().putAll(assignMap);
        } catch (Exception e) {
            // Any exception from validation or querying is turned into a localized message that
            // embeds the exception text, and the response is marked failed.
            String msg = String.format(ResManager.loadKDString("分配查询（按数据）接口调用失败：%1$s",
                    "BaseDataQueryService_11", SYSTEM_TYPE, new Object[0]), e.getMessage());
            response.setSuccess(false);
            response.setErrorMsg(msg);
            LOGGER.error(msg, e);
        }
        return response;
    }

    /**
     * 有效性验证
     * @param context 上下文
     * @param response 返回
     * @return 校验成功失败
     */
    private boolean validate(QueryContext context, AssignQueryResponse response) {
        // 参数校验
        if (!paramValidate(context, response)) {
            // Parameter checks run first because the permission and count checks use entity,
            // orgId, appId and dataIds without further null checks.
            return false;
        }
        // 权限判断
        if (!assignQueryPermValidate(context, response)) {
            // Permission covers both the operation right on orgId and the data rule for each
            // requested id.
            return false;
        }
        // 数量校验
        if (context.dataIds.size() > MAX_DATA_SIZE) {
            // The limit is applied to the raw input list, before ids are filtered by usability.
            response.setErrorMsg(ResManager.loadKDString("单次查询的数据量不能超过5000条。",
                    "BaseDataQueryService_8", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        // 创建组织和dataId可用性验证
        boolean isNewModel = BaseDataCommonService.isNewModel(context.entity);
        // 可用数据过滤，新模型使用新逻辑
        boolean enableData = isNewModel ? ableDataValidateOnNewModel(context) : ableDataValidate(context);
        // Both helpers fill the context sets as a side effect; false means neither set received
        // any id.
        if (!enableData) {
            response.setErrorMsg(ResManager.loadKDString("传入的数据中，组织无可用的分配型数据。",
                    "BaseDataQueryService_7", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 参数校验
     * @param context 上下文
     * @param response 返回
     * @return 校验成功失败
     */
    private boolean paramValidate(QueryContext context, AssignQueryResponse response) {
        // 参数非空
        if (StringUtils.isBlank(context.entity)) {
            // Each blank or empty parameter stops at the first failure, so only one message is
            // reported.
            response.setErrorMsg(ResManager.loadKDString("参数entity的值不存在，请输入。",
                    "BaseDataQueryService_0", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        if (StringUtils.isBlank(context.orgId)) {
            response.setErrorMsg(ResManager.loadKDString("参数orgId的值不存在，请输入。",
                    "BaseDataQueryService_1", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        if (StringUtils.isBlank(context.appId)) {
            response.setErrorMsg(ResManager.loadKDString("参数appId的值不存在，请输入。",
                    "BaseDataQueryService_2", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        // Null or empty id lists are rejected here, so later IN clauses always have entries.
        if (CollectionUtils.isEmpty(context.dataIds)) {
            response.setErrorMsg(ResManager.loadKDString("参数dataIds的值不存在，请输入。",
                    "BaseDataQueryService_3", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        // 校验是否是受控基础资料
        if (!BaseDataServiceHelper.checkBaseDataCtrl(context.entity)) {
            String msg = ResManager.loadKDString("实体为【%1$s】的基础资料不是受控基础资料，请检查entity参数值。",
                    "BaseDataQueryService_9", SYSTEM_TYPE, new Object[0]);
            // The message template takes the entity code as its single argument.
            response.setErrorMsg(String.format(msg, context.entity));
            return false;
        }
        // 判断orgId是否是CU
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(context.entity);
        // Checks that orgId is flagged as a control unit in the entity's control view, building
        // the SQL by appending the view id and orgId as text.
        SqlBuilder builder = new SqlBuilder();
        builder.append("select top 1 forgid from t_org_structure where fviewid = ", new Object[0])
                .append(ctrlView.getPkValue().toString(), new Object[0]);
        builder.append(" and fisctrlunit = '1' and forgid =", new Object[0])
                .append(context.orgId.toString(), new Object[0]);
        // ResultSet::next reports whether at least one row came back, which turns the query into
        // an existence test.
        if (!DB.query(DBRoute.base, builder, ResultSet::next)) {
            String msg = ResManager.loadKDString("【%1$s】不是CU组织，不可以执行查询。",
                    "BaseDataQueryService_10", SYSTEM_TYPE, new Object[0]);
            response.setErrorMsg(String.format(msg, context.orgId));
            return false;
        }
        return true;
    }

    /**
     * 分配查询权限验证
     * @param context  请求上下文参数
     * @param response 返回
     * @return 校验成功失败
     */
    private boolean assignQueryPermValidate(QueryContext context, AssignQueryResponse response) {
        // Permissions are evaluated for the user bound to the current request.
        long userId = RequestContext.get().getCurrUserId();
        // 对当前使用组织判断是否有“分配查询”操作权限
        boolean hasAssignPerm = 1 == PermissionServiceHelper.checkPermission(userId, "DIM_ORG",
                context.orgId, context.appId, context.entity, "80513208000000ac");
        // The permission check counts only a result of 1 as granted; any other value fails.
        if (!hasAssignPerm) {
            // The form caption is loaded only to name the entity in the error message.
            String caption = FormMetadataCache.getFormConfig(context.entity).getCaption().getLocaleValue();
            String msg = ResManager.loadKDString("您没有“%1$s”的“分配查询”操作的功能权限。",
                    "BaseDataQueryService_4", SYSTEM_TYPE, new Object[0]);
            response.setErrorMsg(String.format(msg, caption));
            return false;
        }
        // 判断数据规则
        return checkDataRule(context, response);
    }

    /**
     * 判断数据权限
     * @param context  请求上下文参数
     * @param response 返回
     * @return 校验成功失败
     */
    private boolean checkDataRule(QueryContext context, AssignQueryResponse response) {
        long currUserId = RequestContext.get().getCurrUserId();
        // 没有数据规则时直接通过
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        // A null filter means no data rule applies to this user, app, entity and org, so every
        // requested id passes.
        QFilter dataRuleFilter = service.getDataRuleWithoutDim(currUserId, context.appId, context.entity, "47150e89000000ac",
                Collections.singletonList(context.orgId));
        if (null == dataRuleFilter) {
            return true;
        }
        // Loads all entity ids matching the rule, not just the requested ones; the loop below
        // intersects them with dataIds.
        DynamicObjectCollection objs = QueryServiceHelper.query(context.entity, "id", new QFilter[]{dataRuleFilter});
        Set<Long> idsMatchDataRule = objs.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // No matching id at all gives a general message instead of per-id messages.
        if (idsMatchDataRule.isEmpty()) {
            response.setErrorMsg(ResManager.loadKDString("您没有所选数据对应的“分配查询”操作所需的数据规则权限，请联系管理员。",
                    "BaseDataQueryService_5", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        // 逐条判断数据是否满足数据规则
        Map<Long, String> msgInfo = new HashMap<>(context.dataIds.size());
        // Each requested id outside the rule gets the same message; for example, dataIds [1, 2, 3]
        // with rule matches {1, 3} gives {2: msg} and the whole validation fails.
        String msg = ResManager.loadKDString("您没有“分配查询”操作所需的数据规则权限，请联系管理员。",
                "BaseDataQueryService_6", SYSTEM_TYPE, new Object[0]);
        for (Long dataId : context.dataIds) {
            if (!idsMatchDataRule.contains(dataId)) {
                msgInfo.put(dataId, msg);
            }
        }
        // 设置局部权限功能错误信息
        if (!msgInfo.isEmpty()) {
            // Data-rule failures are reported per id through errorMsgInfo rather than errorMsg.
            response.setErrorMsgInfo(msgInfo);
            return false;
        }
        return true;
    }

    /**
     * 新模型下，通过传入的dataId清单和组织，筛选该组织下可分配的dataId
     * @param context 上下文
     * @return 是否有符合条件的可用id
     */
    private boolean ableDataValidateOnNewModel(QueryContext context) {
        // 只取逐级分配或自由分配的数据
        QFilter filter = new QFilter("ctrlstrategy", "in", new ArrayList<>(Arrays.asList("1", "2")));
        // The query is limited to the requested ids whose control strategy is step (1) or free
        // (2).
        filter.and(new QFilter("id", "in", context.dataIds));
        // 查询对应基础资料下的，这些id的所有数据,返回id，控制策略，主数据id，以及创建组织
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(context.entity);
        // The query is scoped to context.orgId through queryBaseData and also returns the
        // master-id property needed for the free-data check.
        DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData(context.entity, context.orgId, filter,
                "id, ctrlstrategy, createorg, " + masterIdPropName);
        if (CollectionUtils.isEmpty(collection)) {
            return false;
        }
        for (DynamicObject data : collection) {
            long dataId = data.getLong("id");
            String strategy = data.getString("ctrlstrategy");
            // 逐级分配的数据
            if ("1".equals(strategy)) {
                // Step-assigned data is accepted regardless of its creating organization or master
                // record.
                context.stepDataSet.add(dataId);
                continue;
            }
            Long masterId = data.getLong(masterIdPropName);
            Long createOrgId = data.getLong("createorg");
            // 主数据 & 创建组织等于当前组织
            if (context.orgId.equals(createOrgId)&& masterId.equals(dataId)) {
                // Free data qualifies only if it is its own master record and was created by
                // orgId; for example, id 10 with master 10 created by org 100 passes when orgId is
                // 100, but id 11 with master 10 is skipped.
                context.freeDataSet.add(dataId);
            }
        }
        // Succeeds when at least one id qualified under either strategy.
        return CollectionUtils.isNotEmpty(context.freeDataSet) || CollectionUtils.isNotEmpty(context.stepDataSet);
    }

    /**
     * 旧模型下，筛选当前组织可用的分配型数据
     * @param context 上下文
     * @return 结果
     */
    private boolean ableDataValidate(QueryContext context) {
        // 查出当前组织可使用的数据id
        List<Long> useAbleIds = new ArrayList<>(context.dataIds.size());
        // The entity metadata supplies both the table alias and the database route for the raw
        // query.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(context.entity);
        SqlBuilder builder = new SqlBuilder();
        // Selects the requested ids that orgId may use from the alias plus "_u" table, binding
        // orgId as a parameter.
        builder.append("select fdataid from ", new Object[0])
                .append(dt.getAlias() + "_u", new Object[0]).append("where", new Object[0])
                .appendIn("fdataid", context.dataIds.toArray())
                .append("and fuseorgid = ?", new Object[] {context.orgId});
        // try-with-resources closes the DataSet once the ids are copied out.
        try (DataSet rows = DB.queryDataSet(this.getClass().getName(), DBRoute.of(dt.getDBRouteKey()), builder)) {
            rows.forEach(r -> useAbleIds.add(r.getLong("fdataid")));
        }
        // 没有任何可用与传入的数据交加的dataId,校验不通过
        if (useAbleIds.isEmpty()) {
            // Without any usable id, the strategy query is skipped and validation fails.
            return false;
        }
        // 只取逐级分配或自由分配的数据
        QFilter[] filters = new QFilter[]{ new QFilter("id", "in", useAbleIds),
                new QFilter("ctrlstrategy", "in", new ArrayList<>(Arrays.asList("1", "2"))) };
        // 查询这些id的数据,返回id，控制策略，创建组织，主数据id
        String mIdProp = BaseDataServiceHelper.getMasterIdPropName(context.entity);
        String selectFields = "id, ctrlstrategy, createorg, " + mIdProp;
        // An empty order string and a limit of -1 are passed, so the rows come back unordered.
        try (DataSet ruleRows = QueryServiceHelper.queryDataSet(this.getClass().getName(), context.entity, selectFields, filters, "", -1)) {
            for (Row row : ruleRows) {
                Long dataId = row.getLong("id");
                // 逐级分配的数据
                if ("1".equals(row.getString("ctrlstrategy"))) {
                    // Step-assigned ids are kept without the master or creator test.
                    context.stepDataSet.add(dataId);
                    continue;
                }
                // 主数据 & 创建组织等于当前组织
                if (dataId.equals(row.getLong(mIdProp)) && context.orgId.equals(row.getLong("createorg"))) {
                     // The same own-master and created-by-orgId rule as the new model decides free
                     // data.
                     context.freeDataSet.add(dataId);
                }
            }
        }
        // The result depends only on the sets filled above, not on how many usable ids were found.
        return CollectionUtils.isNotEmpty(context.freeDataSet) || CollectionUtils.isNotEmpty(context.stepDataSet);
    }

    /**
     * 从DB侧获取所有数据
     * @param entity 单据类型
     * @param currentOrgId 创建组织
     * @param appId 应用标识（单个）
     * @return 数据集合
     */
    public List<Long> getBaseDataIdsFromDb(String entity, Long currentOrgId, String appId) {
        // Lists the ids an organization may query, reusing the data-rule operation code used in
        // checkDataRule.
        long currUserId = RequestContext.get().getCurrUserId();
        // 是否存在数据规则，卡权限
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        QFilter dataRuleFilter = service.getDataRuleWithoutDim(currUserId, appId, entity, "47150e89000000ac",
                Collections.singletonList(currentOrgId));
        List<QFilter> filters = new ArrayList<>(3);
        // Only step- and free-strategy data are candidates; the data-rule filter is added only
        // when a rule exists.
        filters.add(new QFilter("ctrlstrategy", "in", Arrays.asList("1", "2")));
        if (null != dataRuleFilter) {
            filters.add(dataRuleFilter);
        }
        // 新模型
        if (BaseDataCommonService.isNewModel(entity)) {
            // The new model takes its candidate ids from AssignQueryService, and an empty
            // candidate list is returned as is without querying.
            List<Long> dataIds = new AssignQueryService(entity).getAssignTypeDataList(entity, currentOrgId);
            // 如果查出来是空，则直接返回空
            if (dataIds.isEmpty()) {
                return dataIds;
            }
            filters.add(new QFilter("id", "in", dataIds));
        } else {
            // 旧模型使用基础资料过滤条件
            filters.add(BaseDataServiceHelper.getBaseDataFilter(entity, currentOrgId));
        }
        // Master id, strategy and creator are loaded so that the same free-data rule as in
        // validation can be applied.
        String masterIdPro = BaseDataServiceHelper.getMasterIdPropName(entity);
        DynamicObjectCollection collection = QueryServiceHelper.query(entity,"id, ctrlstrategy, createorg, " + masterIdPro,
                filters.toArray(new QFilter[0]));
        List<Long> dataIds = new ArrayList<>(collection.size());
        for (DynamicObject data : collection) {
            Long dataId = data.getLong("id");
            // 逐级分配的数据
            if ("1".equals(data.getString("ctrlstrategy"))) {
                // Step-assigned data is always listed.
                dataIds.add(dataId);
                continue;
            }
            // Free data is listed only when it is its own master record and was created by
            // currentOrgId.
            if (dataId.equals(data.getLong(masterIdPro)) && currentOrgId.equals(data.getLong("createorg"))) {
                dataIds.add(dataId);
            }
        }
        // Ids are returned in the query's row order, one entry per row.
        return dataIds;
    }

    // 校验上下文
    private static class QueryContext {

        /**
         * Free-assignment ids that passed the own-master and creator test; filled during
         * validation.
         */
        private Set<Long> freeDataSet = new HashSet<>(16);

        /**
         * Step-assignment ids that passed validation; an id is never in both sets.
         */
        private Set<Long> stepDataSet = new HashSet<>(16);

        /**
         * The caller's list as given; it may hold ids that validation later filters out.
         */
        private List<Long> dataIds;

        private String entity;

        private Long orgId;

        private String appId;

        /**
         * The constructor stores the arguments as given, and they are checked afterwards by
         * paramValidate.
         */
        private QueryContext(List<Long> dataIds, String entity, Long orgId, String appId) {
            this.dataIds = dataIds;
            this.entity = entity;
            this.orgId = orgId;
            this.appId = appId;
        }
    }

}
