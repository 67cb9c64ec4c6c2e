/*
 * Removes the usage, usage-scope and "Exc" records tied to base data rows being deleted, then
 * rebuilds usage scope for the creating orgs that lose a row. Entities on the new model are
 * grouped by creating org and passed to BaseDataCommonService. Other entities are handled with
 * direct SQL on tables named from the entity alias, in stages: delete usage rows, delete "Exc"
 * rows unless the entity is non-custom, then look up the nearest superior org's "Exc" record per
 * deleted row and batch restores and deletes. The stages end by clearing cached filters.
 * getAllExcData, getHistoryDataCountMap and the two superior lookups feed the last stage, and each
 * stage logs its own exceptions.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 基础资料删除操作适配器，兼容新老单据模型，再老单据模型下需要处理废弃功能涉及的删除操作，以及维护使用关系
 */
@SdkInternal
public class BaseDataDeleteAdapter {

    /**
     * Every catch block in this class logs through this logger and does not rethrow, so callers
     * never see a failure from the SQL stages.
     */
    private static Log logger = LogFactory.getLog(BaseDataDeleteAdapter.class);

    /**
     * 处理基础资料删除操作，兼容新老单据模型，需要处理使用关系
     *
     * @param dataInfos 单据主键信息
     */
    public static void baseDataDeleteHandler(final DynamicObject[] dataInfos) {

        // A null or empty array does nothing. Otherwise the entity of the first element is used
        // for every row, so all rows must belong to one entity.
        if (null == dataInfos || 0 == dataInfos.length) {
            return;
        }
        String entity = dataInfos[0].getDataEntityType().getName();
        // 新单据操作
        if (BaseDataCommonService.isNewModel(entity)) {
            // Groups rows by creating org primary key, cast to Long, so each row needs a create
            // org. For example, rows from orgs 100, 100 and 200 form two groups.
            Map<Long, List<DynamicObject>> orgDataMap =
                    Arrays.stream(dataInfos).collect(Collectors.groupingBy(e -> (Long)e.getDynamicObject("createorg").getPkValue()));
            BaseDataCommonService service = new BaseDataCommonService();
            for (Map.Entry<Long, List<DynamicObject>> entry : orgDataMap.entrySet()) {
                // One deleteData call is made per creating org, passing that org's rows and the
                // org id.
                service.deleteData(entry.getValue().toArray(new DynamicObject[0]), entity, entry.getKey());
            }
            // New-model entities stop here, and none of the table maintenance below runs for them.
            return;
        }
        IDataEntityType dt = dataInfos[0].getDataEntityType();
        // Route and table names come from the entity type. For an alias "T" the tables are
        // "TUseReg", "TExc" and "T_U".
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        String tableName = dt.getAlias();
        String useRegTableName = tableName + "UseReg";
        String excTableName = tableName + "Exc";
        String useRangeTableName = tableName + "_U";
        try {
            // 清除废弃使用注册关系信息
            StringBuilder deleteUseRegSql = new StringBuilder();
            deleteUseRegSql.append("delete from ").append(useRegTableName).append(" where FDataID = ? ");
            // 清除使用范围信息
            StringBuilder deleteUseRangeSql = new StringBuilder();
            deleteUseRangeSql.append("delete from ").append(useRangeTableName).append(" where FDataID = ? ");
            // One single-column parameter row per deleted primary key, shared by both delete
            // batches.
            List<Object[]> paramsList = new ArrayList<>(dataInfos.length);
            for (DynamicObject object : dataInfos) {
                paramsList.add(new Object[] {object.getPkValue()});
            }
            // Both deletes run inside one TX.required block, so they are grouped as one unit of
            // work.
            try (TXHandle h = TX.required()) {
                DB.executeBatch(dbRoute, deleteUseRegSql.toString(), paramsList);
                DB.executeBatch(dbRoute, deleteUseRangeSql.toString(), paramsList);
            }
        } catch (Exception e) {
            // A failure here is only logged, and the "Exc" cleanup and scope recovery below still
            // run.
            logger.error(e);
        }
        //系统主数据单据无需维护废弃信息表
        final boolean isNoneCustomEntity = BaseDataServiceHelper.isNoneCustomEntity(entity);
        // Non-custom entities return here, skipping "Exc" cleanup, scope recovery and cache
        // clearing.
        if (isNoneCustomEntity) {
            return;
        }
        try {
            // 清除废弃表信息
            List<Object[]> paramsList = new ArrayList<>(dataInfos.length);
            for (DynamicObject object : dataInfos) {
                paramsList.add(new Object[] {object.getPkValue()});
            }
            StringBuilder deleteExcSql = new StringBuilder();
            deleteExcSql.append("delete from ").append(excTableName).append(" where FDataID = ? ");
            try (TXHandle h = TX.required()) {
                DB.executeBatch(dbRoute, deleteExcSql.toString(), paramsList);
            }
        } catch (Exception e) {
            logger.error(e);
        }
        try {
            // 先确定当前组织的上级组织
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            // A missing control view throws. The catch at the end of this block logs it, so no
            // recovery or cache clearing happens.
            if (null == ctrlView) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("无法找到%s对应的控制视图。", "BaseDataDeleteAdapter_0", "bos-mservice-bd", new Object[0]), entity));
            }
            boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entity);
            // 获取同组织，同主数据下的历史数据数量
            Map<String, Long> historyDataCountMap = Collections.emptyMap();
            // History counts are fetched only when versioning is enabled. Otherwise the map stays
            // empty and the skip check further down never applies.
            if (enableVersion) {
                historyDataCountMap = getHistoryDataCountMap(dataInfos, tableName, dbRoute, entity);
            }
            String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
            // Creating orgs of non-master rows only; a row whose primary key equals its master id
            // is the master record. The set removes repeated orgs.
            Set<Long> orgIds = Arrays.stream(dataInfos).filter(
                v -> !Objects.equals(v.getPkValue(), BaseDataCommonService.getLongPropertyFromDynamicObject(v, masterIdPropName))).
                mapToLong(v -> BaseDataCommonService.getLongPropertyFromDynamicObject(v, "createorg")).boxed().collect(Collectors.toSet());
            // 获取所有组织的下级
            Map<Long, List<Long>> allSubordinateOrgMap =
                OrgUnitServiceHelper.getAllSubordinateOrgMap((Long)ctrlView.getPkValue(), new ArrayList<>(orgIds), true);
            // All three lists hold (orgId, dataId) pairs. The first is copied from the UseReg
            // table into the _U table, the second is inserted into _U directly, and the third is
            // deleted from the Exc table.
            List<Object[]> recoverParamsList = new ArrayList<>(10);
            List<Object[]> deleteParamsList = new ArrayList<>(10);
            List<Object[]> recoverParamCushareList = new ArrayList<>(10);
            // one sql, return : dataId, createOrgId, useOrgId, masterId
            List<Long[]> allExcData = getAllExcData(dataInfos, excTableName, dbRoute, entity);
            for (DynamicObject dataInfo : dataInfos) {
                Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, masterIdPropName);
                // 排除主记录
                if (dataInfo.getPkValue().equals(masterId)) {
                    continue;
                }
                Long createOrgPk = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, "createorg");
                // masterId + createOrgPk 的组合就是唯一的，
                String key = masterId + "_"+ createOrgPk;
                // A positive count for this master and org skips the row entirely, so nothing is
                // recovered or deleted for it.
                if (historyDataCountMap.get(key) != null && historyDataCountMap.get(key) > 0L) {
                    continue;
                }
                // The master record is loaded for each row to read its control strategy.
                DynamicObject masterObj = BusinessDataServiceHelper.loadSingle(masterId, entity);
                String strategy = masterObj.getString("ctrlstrategy");
                // Superior "Exc" lookup applies only to strategies "1" and "6", and only when
                // getAllExcData returned anything.
                if (CollectionUtils.isNotEmpty(allExcData) && ("1".equals(strategy) || "6".equals(strategy))) {
                    String viewNum = ctrlView.getString("number");
                    // 查询所有上级组织
                    List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNum, createOrgPk);
                    // 根据组织树查找上级组织的废弃数据，最近优先
                    // 倒序查找
                    boolean found = false;
                    // Walks the superior list from its end, where the closest superiors sit. For
                    // superiors [1, 5, 9], org 9 is checked first, then 5, then 1.
                    for (int i = superiorOrgs.size() - 1; i >= 0; i--) {
                        Long superiorOrg = superiorOrgs.get(i);
                        for (Long[] excData : allExcData) {
                            Long createOrgId = excData[1];
                            // A match needs an Exc record created by this superior, used by the
                            // current creating org, and under the same master.
                            if (!createOrgId.equals(superiorOrg) || !excData[2].equals(createOrgPk) || !masterId.equals(excData[3])) {
                                continue;
                            }
                            found = true;
                            Long dataId = excData[0];
                            Long useOrgId = excData[2];
                            // The same (useOrgId, dataId) array goes into the delete list and one
                            // of the recover lists.
                            Object[] params = {useOrgId, dataId};
                            deleteParamsList.add(params);
                            // For strategy "6", scope rows are inserted directly for the creating
                            // org and each of its subordinates. Pairs already present are skipped.
                            if ("6".equals(strategy)) {
                                recoverParamCushareList.add(params);
                                // 组装恢复参数,恢复当前组织的下级组织
                                List<Long> subordinateOrgList = allSubordinateOrgMap.get(createOrgPk);
                                if (CollectionUtils.isNotEmpty(subordinateOrgList)) {
                                    for (Long orgId : subordinateOrgList) {
                                        if (!ifOrgIdAndPkIdInParamList(orgId, dataId, recoverParamCushareList)) {
                                            recoverParamCushareList.add(new Object[] {orgId, dataId});
                                        }
                                    }
                                }
                            } else {
                                // For the other strategy, "1", the pair is restored by copying
                                // from the UseReg table, and duplicates are skipped.
                                if (!ifOrgIdAndPkIdInParamList(useOrgId, dataId, recoverParamsList)) {
                                    recoverParamsList.add(params);
                                }
                            }
                            // Only the first matching record under the closest matching superior
                            // is used. The found flag also stops the outer loop.
                            break;
                        }
                        if (found) {
                            break;
                        }
                    }
                }
                // 是否恢复使用关系
                boolean recoverUseRel =
                    !(enableVersion) && ("7".equals(strategy) || "5".equals(strategy));
                // Strategy "2", or "7"/"5" without versioning, restores the creating org's scope
                // on the master id and removes its Exc record. This is independent of the superior
                // lookup above.
                if ("2".equals(strategy) || recoverUseRel) {
                    if (!ifOrgIdAndPkIdInParamList(createOrgPk, masterId, recoverParamsList)) {
                        recoverParamsList.add(new Object[] {createOrgPk, masterId});
                    }
                    deleteParamsList.add(new Object[] {createOrgPk, masterId});
                }
            }
            // All three batches share one transaction. Restores run before the Exc deletes.
            try (TXHandle h = TX.required()) {
                if (CollectionUtils.isNotEmpty(recoverParamsList)) {
                    // 从使用注册表恢复使用范围
                    String recoverUseRangeSql =
                        " insert into " + useRangeTableName + "(fdataid, fuseorgid)  select fdataid, fuseorgid from  "
                            + useRegTableName + " where fuseorgid = ? and fdataid = ?  ";
                    // Inserts every UseReg row matching the pair. A pair with no UseReg row
                    // inserts nothing.
                    DB.executeBatch(dbRoute, recoverUseRangeSql, recoverParamsList);
                }
                if (CollectionUtils.isNotEmpty(recoverParamCushareList)) {
                    String recoverUseRangeCuShareSql =
                        " insert into " + useRangeTableName + "(fuseorgid,fdataid ) values (?,?); ";
                    // Parameters bind as fuseorgid then fdataid, matching the (orgId, dataId)
                    // order of the list.
                    DB.executeBatch(dbRoute, recoverUseRangeCuShareSql, recoverParamCushareList);
                }
                if (CollectionUtils.isNotEmpty(deleteParamsList)) {
                    // Removes one Exc record per collected (useOrgId, dataId) pair.
                    DB.executeBatch(dbRoute, "delete from " + excTableName + " where FUseOrgID = ? and FDataID = ? ",
                        deleteParamsList);
                }
            }
            // 这里排除了主数据记录
            Set<Long> clearOrgSet = new HashSet<>(orgIds);
            // Clears the creating orgs plus every subordinate. Null subordinate lists are ignored.
            allSubordinateOrgMap.values().forEach(e -> {
                if (null != e) {
                    clearOrgSet.addAll(e);
                }
            });
            // Drops the entity's cached base data filters for these orgs after the scope changes
            // above.
            BaseDataCtrlCache.clearBaseDataFilter(entity, clearOrgSet);
        } catch (Exception e) {
            // Any failure in this stage is logged only. Earlier stages ran in their own
            // transaction blocks and are not undone here.
            logger.error(e);
        }
    }

    /**
     * 判断数据是否已存在
     * @param recoverParamsList 参数
     */
    private static boolean ifOrgIdAndPkIdInParamList(Long orgId, Long dataPk, List<Object[]> recoverParamsList) {
        // Linear scan, so each check costs the list size and filling a list this way grows
        // quadratically.
        boolean ifExists = false;
        for (Object[] tempParam : recoverParamsList) {
            Object tempOrgId = tempParam[0];
            Object tempDataPk = tempParam[1];
            // Position 0 is compared as the org and position 1 as the data id, matching the layout
            // of every parameter list here.
            if (tempOrgId.equals(orgId) && tempDataPk.equals(dataPk)) {
                ifExists = true;
                break;
            }
        }
        return ifExists;
    }

    /**
     * one sql, return : dataId, createOrgId, useOrgId, masterId
     */
    private static List<Long[]> getAllExcData(final DynamicObject[] dataInfos, String baseDataExcTableName, DBRoute dbRoute, String entity){
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        // Null or empty input yields an empty list, which disables the superior lookup in the
        // caller.
        if (null == dataInfos || dataInfos.length <= 0) {
            return new ArrayList<>(1);
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        List<Long> masterIds = new ArrayList<>(dataInfos.length);
        List<Long> createOrgList = new ArrayList<>(dataInfos.length);
        // Collects master ids and creating orgs of non-master rows in parallel lists. Repeats are
        // kept.
        for (DynamicObject dataInfo : dataInfos) {
            Long dataPk = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, masterIdPropName);
            //过滤掉主数据
            if (dataInfo.getPkValue().equals(dataPk)) {
                continue;
            }
            DynamicObject createOrg = dataInfo.getDynamicObject("createorg");
            createOrgList.add((Long)createOrg.getPkValue());
            masterIds.add(dataPk);
        }
        Map<Long, String> id2CtrlStrategyMap = Collections.emptyMap();
        Map<Long, List<Long>> allSuperiorOrgListMap = Collections.emptyMap();
        Map<String, Long> masterIdCreateOrg2DataId = Collections.emptyMap();
        Map<String, List<Long>> masterIdCreateOrg2Id = new HashMap<>(16);
        Map<Long, Long> dataId2MasterId = new HashMap<>(16);
        boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entity);
        // find master data
        if(CollectionUtils.isNotEmpty(masterIds)){
            // The filter returns every row sharing those master ids, and the map is keyed by row
            // id. The later lookup by master id hits the master row, whose id equals its master
            // id.
            String selectField =  FieldPropUtils.getSelectField(new String[] {"id", masterIdPropName, "ctrlstrategy"});
            QFilter[] masterIdFilter = new QFilter[]{new QFilter(masterIdPropName , "in" , masterIds)};
            // id, ctrlStrategy
            DynamicObjectCollection dynamicObjects =
                    QueryServiceHelper.query(entity, selectField, masterIdFilter);
            // masterid => ctrlstrategry
            id2CtrlStrategyMap = dynamicObjects.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("ctrlstrategy")));
            // find all superior orgs
            allSuperiorOrgListMap =
                OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), createOrgList);
            // Flattens the superior orgs of all creating orgs into one IN list.
            List<Long> allSuperiorOrgs =
        		allSuperiorOrgListMap.values().stream().flatMap(l -> l.stream()).collect(Collectors.toList());
            // select all super orgs data
            QFilter[] filters = {new QFilter("createorg", "in", allSuperiorOrgs),
                new QFilter(masterIdPropName, "in", masterIds)};
            String selectFields = FieldPropUtils.getSelectField(new String[] {"id",masterIdPropName, "createorg"});
            // Rows of the same masters created by any superior org, which are the candidate
            // superior data.
            DynamicObjectCollection superiorDataCol = QueryServiceHelper.query(entity, selectFields, filters);
            // Maps data id to master id, used to fill the fourth slot of each result array.
            superiorDataCol.forEach(e -> dataId2MasterId.put(e.getLong("id"), e.getLong(masterIdPropName)));
            // mean masterId_creatorPk => dataId
            if (enableVersion) {
                // 按同一个master下同一个org分组
                superiorDataCol.forEach(e -> {
                    // With versioning, several rows can share master and org, so ids are grouped
                    // into lists.
                    String key = e.getLong(masterIdPropName) + "_" + e.getLong("createorg");
                    masterIdCreateOrg2Id.computeIfAbsent(key, k -> new ArrayList<>(10)).add(e.getLong("id"));
                });
            } else {
                // Without versioning, one row per master and org is expected. Collectors.toMap
                // throws IllegalStateException on a repeated key.
                masterIdCreateOrg2DataId = superiorDataCol.stream()
                    .collect(Collectors.toMap(data -> data.getLong(masterIdPropName) + "_" + data.getLong("createorg"), data -> data.getLong("id")));
            }
        }
        // 过滤数据，查询所有需要删除的废弃数据
        Set<Long> dataIds = new HashSet<>(dataInfos.length);
        // Use orgs to query, which are creating orgs whose master uses strategy "1" or "6".
        Set<Long> createOrgIds = new HashSet<>(dataInfos.length);
        for (DynamicObject dataInfo : dataInfos) {
            Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, masterIdPropName);
            //过滤掉主数据
            if (dataInfo.getPkValue().equals(masterId)) {
                continue;
            }
            DynamicObject createOrg = dataInfo.getDynamicObject("createorg");
            String strategy = id2CtrlStrategyMap.get(masterId);
            if ("1".equals(strategy) || "6".equals(strategy)) {
                // Superior orgs of this row's creating org, from the map built above.
                List<Long> superiorOrgList = allSuperiorOrgListMap.get((Long)createOrg.getPkValue());
                if (enableVersion) {
                    dataIds.addAll(getSuperDataIds(masterIdCreateOrg2Id, masterId, superiorOrgList));
                } else {
                    Long superDataId = getSuperDataId(masterIdCreateOrg2DataId, masterId, superiorOrgList);
                    if(superDataId != null){
                        dataIds.add(superDataId);
                    }
                }
                // The org is added even when no superior data id is found. The empty check below
                // still catches a case with no data ids at all.
                createOrgIds.add((Long)createOrg.getPkValue());
            }
        }
        // With no candidate ids or orgs there is nothing to query, so an empty list is returned.
        if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(createOrgIds)) {
            return new ArrayList<>(1);
        }
        // The two IN lists are independent, so results can pair any listed org with any listed
        // data id. The caller's per-field check narrows this to exact matches.
        SqlBuilder getSupExcSql = new SqlBuilder();
        getSupExcSql.append("select fdataid,fcreateorgid,fuseorgid from ");
        getSupExcSql.append(baseDataExcTableName).append(" where ");
        getSupExcSql.appendIn("fuseorgid", createOrgIds.toArray());
        getSupExcSql.append(" and ");
        getSupExcSql.appendIn("fdataid", dataIds.toArray());
        return DB.query(dbRoute, getSupExcSql, rs -> {
            // dataid, createOrgId, useOrgId, masterId
            List<Long[]> list = new ArrayList<>(16);
            while (rs.next()) {
                long dataId = rs.getLong(1);
                long createOrgId = rs.getLong(2);
                long useOrgId = rs.getLong(3);
                // Every fdataid returned came from the superior rows, so the master lookup finds
                // an entry.
                list.add(new Long[] {dataId, createOrgId, useOrgId, dataId2MasterId.get(dataId)});
            }
            return list;
        });
    }

    /**
     * Returns the id under the closest superior that has a row for this master. For master 10 and
     * superiors [1, 5], key "10_5" is tried before "10_1". It returns null when none match.
     */
    private static Long getSuperDataId(Map<String, Long> masterIdCreateOrg2DataId, Long masterId, List<Long> superiorOrgList) {
        // 倒序找, 最近优先，越往前的组织越往上
        Long superDataId = null;
        for(int i = superiorOrgList.size() - 1; i >= 0; i--){
            superDataId = masterIdCreateOrg2DataId.get(masterId + "_" + superiorOrgList.get(i));
            if(null != superDataId){
                return superDataId;
            }
        }
        return superDataId;
    }

    private static List<Long> getSuperDataIds(Map<String, List<Long>> masterIdCreateOrg2Id, Long masterId,
        List<Long> superiorOrgList) {
        // Same nearest-first walk as getSuperDataId, but it returns all versioned ids under that
        // superior, or an empty list.
        for (int i = superiorOrgList.size() - 1; i >= 0; i--) {
            List<Long> superDataIds = masterIdCreateOrg2Id.get(masterId + "_" + superiorOrgList.get(i));
            if (CollectionUtils.isNotEmpty(superDataIds)) {
                return superDataIds;
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * 获取同一个master下，同一个组织的历史数据数量
     *
     * @param dataInfos 单据主键信息
     * @param baseDataTableName 基础资料表名
     * @param dbRoute 数据库标示
     * @param entity 实体标识
     * @return 历史数据数量，主数据除外
     */
    private static Map<String, Long> getHistoryDataCountMap(final DynamicObject[] dataInfos, String baseDataTableName,
        DBRoute dbRoute, String entity) {
        // Collects master ids and creating orgs of non-master rows to build the IN lists.
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        List<Object> masterIdList = new ArrayList<>(dataInfos.length);
        List<Object> createOrgIdList = new ArrayList<>(dataInfos.length);
        for (DynamicObject dataInfo : dataInfos) {
            Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, masterIdPropName);
            // 排除主记录
            if (dataInfo.getPkValue().equals(masterId)) {
                continue;
            }
            masterIdList.add(masterId);
            createOrgIdList.add(BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, "createorg"));
        }

        // A batch made only of master records has nothing to count.
        if (masterIdList.size() == 0) {
            return new HashMap<>(0);
        }
        // The IN lists are independent, so counts also arise for master-org pairs not in the
        // batch. Only keys the caller builds are ever read.
        SqlBuilder builder = new SqlBuilder();
        builder.append(" select fid, fmasterid, fcreateorgid from ");
        builder.append(baseDataTableName);
        builder.append(" where ");
        builder.appendIn("fmasterid", masterIdList);
        builder.append(" and ");
        builder.appendIn("fcreateorgid", createOrgIdList);
        return DB.query(dbRoute, builder, rs -> {
            Map<String, Long> historyDataCountMap = new HashMap<>(dataInfos.length);
            while (rs.next()) {
                // Adds 1 per row, so each key ends with the number of table rows having that
                // master and creating org.
                historyDataCountMap.merge(rs.getLong("fmasterid") + "_" + rs.getLong("fcreateorgid"), 1L, Long::sum);
            }
            return historyDataCountMap;
        });
    }

}
