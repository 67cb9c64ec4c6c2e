/*
 * Cancels the assignment of base data records to using organizations and returns one result per
 * data record, or per record and organization, saying whether the cancel worked. cancelAssign
 * checks its inputs and resolves the app id, then takes one of two paths. For new-model entities
 * it hands checking to a validator and deletion to BaseDataAssignService. For old-model entities,
 * init fills the instance maps first; cancelAssignOnOldModel then runs tree-integrity, plugin,
 * personalized-data and subordinate-organization checks, each of which strips blocked (data, org)
 * pairs from dataId2UseOrgIdMap. It then deletes the remaining pairs from the use-registration,
 * exception and use-range tables. The maps and the result list are filled during one call and
 * never cleared, so each call needs a fresh instance.
 */
package kd.bos.basedata.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.bd.validator.BaseDataCancelAssignAPIValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;

/**
 * Per-request state for the old-model path: init and the check methods fill the maps below, and
 * later steps read them.
 */
public class CancelAssignService {

	/**
	 * Every map starts empty; init later replaces dataId2UseOrgIdMap with the requested
	 * data-to-organization cross product.
	 */
	public CancelAssignService() {
		personalDataMap = new HashMap<>(16);
		baseDataMap = new HashMap<>(16);
		dataId2NumberMap = new HashMap<>(16);
		dataId2UseOrgIdMap = new HashMap<>(16);
		useOrgId2NameMap = new HashMap<>(16);
		dataId2PidMap = new HashMap<>(16);
		allDataId2PidMap = new HashMap<>(16);
		dataId2OrgNameMap = new HashMap<>(16);
		unableCancelAssignDataMap = new HashMap<>(16);
		child2ParentOrgMap = new HashMap<>(16);
		dataStrategyMap = new HashMap<>(16);
		unableCancelDataIdOrgSet = new HashSet<>(16);
	}

	private static final Log LOGGER = LogFactory.getLog(CancelAssignService.class);
	/**
	 * Resource project key passed to ResManager.loadKDString and MultiLangEnumBridge for every
	 * localized message here.
	 */
	private static final String SYSTEM_TYPE = "bos-mservice-bd";
	/**
	 * Organization-structure entity queried by getDirectSubOrgIdsMap for parent/child links inside
	 * one organization view.
	 */
	private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
	/**
	 * 使用注册表后缀
	 */
	private static final String SUFFIX_BD_USE_REG = "UseReg";
	/**
	 * 例外后缀
	 */
	private static final String SUFFIX_BD_EXC = "Exc";
	/**
	 * 使用范围后缀
	 */
	private static final String SUFFIX_BD_USE_RANGE = "_U";
	/**
	 * Paths read from each organization-structure row: the organization and its parent in the
	 * view.
	 */
	private static final String FIELD_ORG_ID = "org.id";
	private static final String FIELD_ORG_PARENT_ID = "parent.id";
	/**
	 * Keyed by data number; the value is the set of organization names holding personalized data
	 * for that number. A non-empty map switches showCancelAssignErrorTip to personalized-data
	 * messages.
	 */
	private Map<String, Set<String>> personalDataMap;
	/**
	 * Filled by initDataInfo with every record that shares a master id with a requested record,
	 * keyed by primary key, so sibling records are present too.
	 */
	private Map<Object, DynamicObject> baseDataMap;
	// <id,number>
	private Map<Long, String> dataId2NumberMap;
	// <id,useOrgId列表>
	private Map<Long, Set<Long>> dataId2UseOrgIdMap;
	// 使用组织
	private Map<Long, String> useOrgId2NameMap;
	// 当前请求的对应上级
	private Map<Long, Long> dataId2PidMap;
	// 所有的上级
	private Map<Long, Long> allDataId2PidMap;
	// 基础资料创建组织
	private Map<Long, String> dataId2OrgNameMap;
	// 树形不可取消分配数据
	private Map<Long, Set<String>> unableCancelAssignDataMap;
	// 存储子组织，父组织 key为子id，value为父id
	private Map<Long, Long> child2ParentOrgMap;
	/**
	 * Control strategy string per tree record (requested records and their direct children); only
	 * "1" and "2" drive exclusion in excludeUnableCancelData.
	 */
	private Map<Long, String> dataStrategyMap;
	// 树形不可取消分配的数据与组织组合
	private Set<String> unableCancelDataIdOrgSet;
	/**
	 * Set by init; decides whether blocked pairs also exclude ancestor organizations and parent
	 * data.
	 */
	private boolean isTreeTypeBaseData = false;
	/**
	 * Either "masterid.number" or "number", chosen in init; used to read record numbers for
	 * messages.
	 */
	private String numberField;
	private String masterIdPropName;
	/**
	 * Stays null when the entity has no business app number; then written into the operation log
	 * as null.
	 */
	private String appId = null;

	/**
	 * Collects every success and failure result of the old-model path and the parameter checks; it
	 * is the list cancelAssign returns.
	 */
	private List<CancelAssignResult> result = new ArrayList<>(16);

	/**
	 * 不可取消分配的数据及对应组织
	 */
	private Map<Long, Set<Long>> unableCancelMap = new HashMap<>(16);

	/**
	 * 使用范围后缀
	 */
	private static final String BASEDATAUSERANGESUFFIX = "_U";
	/**
	 * 基础资料id
	 */
	private static final String FIELD_DATA_ID = "fdataid";

	/**
	 * 使用组织id
	 */
	private static final String FIELD_USE_ORGID = "fuseorgid";

	/**
	 * 取消分配接口方法
	 */
	public List<CancelAssignResult> cancelAssign(String entityId, Set<Long> dataIds, Set<Long> orgIds) {
		// Checks run in order dataIds, orgIds, entityId; only the first empty one is reported, as
		// a single failure with no data id.
		if (validateParam(entityId, dataIds, orgIds)) {
			return result;
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
		String appNumber = mainEntityType.getBizAppNumber();
		if (!StringUtils.isBlank(appNumber)) {
			// If the app cannot be resolved by number, the entity's own app id is used instead.
			try {
				appId = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception ex) {
				appId = mainEntityType.getAppId();
			}
		}
		// The request's organization is the operating organization; in the old model it is also
		// excluded as a use organization by getIsNotCuDataUseRegMap.
		Long currentOrgId = RequestContext.get().getOrgId();
		// 处理新模型
		if (BaseDataCommonService.isNewModel(entityId)) {
			BaseDataCancelAssignAPIValidator validator = new BaseDataCancelAssignAPIValidator(entityId);
			BaseDataAssignService newService = new BaseDataAssignService(entityId);
			// 校验是否可以取消分配
			if (!validator.validate(dataIds, orgIds)) {
				BDCtrlLogHelper.saveCancelAssignLog(entityId, new ArrayList<>(dataIds), new ArrayList<>(orgIds),
						validator.getResult(), null);
				return validator.getResult();
			}
			// Data id to the organization ids that passed validation; beforeUnAssign prunes this
			// same map in place.
			Map<Long, Set<Long>> cancelData = validator.getCancelData();
			newService.setOpOrgId(currentOrgId);
			newService.setAppId(appId);
			// This local list shadows the result field, so the new-model path returns the
			// validator's list, with extension rejections appended.
			List<CancelAssignResult> result = validator.getResult();
			try{
				// The params list is thrown away here; this path deletes by cancelData, which
				// beforeUnAssign has already pruned.
				ExtActionInfo extActionInfo = beforeUnAssign(entityId, cancelData, new ArrayList<>(16), result);
				// The extension can veto the whole operation; its rejections are already in
				// result.
				if (!extActionInfo.isExecute()) {
					return result;
				}
				newService.cancelAssign(cancelData);
				// The plugin callback is queued only after the rows are gone.
				afterUnAssign(entityId, cancelData);
			}catch(Exception e){
				LOGGER.error("BaseDataCancelAssignService error:", e);
				// Rethrown after logging, so no control log is saved for a failed delete.
				throw e;
			}
			BDCtrlLogHelper.saveCancelAssignLog(entityId, new ArrayList<>(dataIds), new ArrayList<>(orgIds),
					validator.getResult(), null);
			return result;
		}
		// 初始化数据
		init(entityId, dataIds, orgIds);
		// 取消分配剔除不可取消的数据
		boolean isSuccess = cancelAssignOnOldModel(entityId, currentOrgId);
		// cancelAssignOnOldModel returns true only when the extension allowed the operation and at
		// least one pair was deleted; only then is the control log written.
		if(isSuccess){
			BDCtrlLogHelper.saveCancelAssignLog(entityId, new ArrayList<>(dataIds), new ArrayList<>(orgIds), result,
				null);
		}

		return result;
	}

	/**
	 * Asks the entity's extension service about the pending pairs. It receives data id → (org id →
	 * message); each entry becomes one failure result with its messages joined by newlines, and
	 * those org ids are removed from cancelData in place. params is then rebuilt as {dataId,
	 * orgId} pairs from what remains. Example: cancelData {10:[1,2]}, extension answers {10:{2:"in
	 * use"}} → failure for 10/[2], cancelData {10:[1]}, params [[10,1]]. When the extension
	 * answers nothing, params is left unchanged.
	 */
	private ExtActionInfo beforeUnAssign(String entityId, Map<Long, Set<Long>> cancelData, List<Object[]> params,
			List<CancelAssignResult> result) {
		if (CollectionUtils.isEmpty(cancelData)) {
			return new ExtActionInfo(true);
		}
		IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityId);
		ExtActionInfo extActionInfo = ext.beforeUnAssign(entityId, cancelData);
		Map<Long, Map<Long, String>> unAssignCheckResMap = extActionInfo.getData();
		if (CollectionUtils.isEmpty(unAssignCheckResMap)) {
			return extActionInfo;
		}
		for (Entry<Long, Map<Long, String>> entry : unAssignCheckResMap.entrySet()) {
			Long dataId = entry.getKey();
			Map<Long, String> value = entry.getValue();
			CancelAssignResult rs = new CancelAssignResult();
			rs.setSuccess(false);
			rs.setDataId(dataId);
			rs.setOrgIds(new ArrayList<>(value.keySet()));
			rs.setErrorMsg(String.join("\n", value.values()));
			result.add(rs);
			//剔除不可取消分配数据
			Set<Long> cancelDataSet = cancelData.get(dataId);
			if(!CollectionUtils.isEmpty(cancelDataSet)){
				cancelDataSet.removeAll(value.keySet());
			}
		}
		// 待取消分配数据
		params.clear();
		for (Entry<Long, Set<Long>> entry : cancelData.entrySet()) {
			Set<Long> values = entry.getValue();
			values.forEach(orgId -> params.add(new Object[] {entry.getKey(), orgId}));
		}
		return extActionInfo;
	}

	/**
	 * Returns true when a parameter is missing, after adding a failure to result; cancelAssign
	 * then returns at once.
	 */
	private boolean validateParam(String entityId, Set<Long> dataIds, Set<Long> orgIds) {
		if (CollectionUtils.isEmpty(dataIds)) {
			setParamEmptyResult("dataIds is empty");
			return true;
		}

		if (CollectionUtils.isEmpty(orgIds)) {
			setParamEmptyResult("orgIds is empty");
			return true;
		}

		if (StringUtils.isEmpty(entityId)) {
			setParamEmptyResult("entityId is empty");
			return true;
		}
		return false;
	}

	/**
	 * The failure carries no data id or organization ids, only the message.
	 */
	private void setParamEmptyResult(String errorMsg) {
		CancelAssignResult car = new CancelAssignResult();
		car.setSuccess(false);
		car.setErrorMsg(errorMsg);
		result.add(car);
	}

	/**
	 * The plugin's afterUnAssign is submitted to the common base-data thread pool; the caller does
	 * not wait for it.
	 */
	private static void afterUnAssign(String entityId, Map<Long, Set<Long>> cancelData) {
		if (CollectionUtils.isEmpty(cancelData)) {
			return;
		}
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
		if (baseDataCtrlPlugin != null) {
			ThreadPool threadPool = BaseDataThreadPoolUtils.getBdCommonThreadPool();
			threadPool.execute(() -> baseDataCtrlPlugin.afterUnAssign(entityId, cancelData));
		}
	}

	/**
	 * Runs the old-model checks in a fixed order, deletes the surviving pairs and builds the
	 * messages. Without a control view it returns false and adds no result at all.
	 */
	private boolean cancelAssignOnOldModel(String entity, Long currentOrgId) {
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
		if (null == ctrlView) {
			LOGGER.info("cancelAssignOnOldModel ERROR:" + entity + ",ctrlView is null");
			return false;
		}
		// 校验树形基础资料下级数据
		if (isTreeTypeBaseData) {
			// Runs first, so pairs blocked by undeleted child data are gone from
			// dataId2UseOrgIdMap before the plugin sees them.
			checkTreeDataIntegrity(entity);
		}
		// 业务数据校验
		Set<Long> dataIds = new HashSet<>(dataId2UseOrgIdMap.size());
		List<Long[]> unAssignDataList = getBusinessCancelAssignCheckData(dataIds);
		// Removes the plugin-rejected pairs from dataId2UseOrgIdMap; the returned rows drive the
		// error messages later.
		List<Object[]> checkResult = businessValidate(entity, unAssignDataList);
		initDataInfo(entity, dataIds);

		// 待取消分配待剔除数据
		Map<Long, Set<Long>> unableCancelData = new HashMap<>(dataId2UseOrgIdMap.size());
		// 待取消分配数据
		List<Object[]> params = new ArrayList<>();
		// Fills unableCancelData with blocked pairs and params with the pairs to delete, including
		// extra pairs for subordinate and sibling records.
		validateOnOldModel(entity, ctrlView, currentOrgId, unableCancelData, params);
		// Groups pairs by data id for the extension. Example: [[10,1],[10,2],[11,1]] → {10:[1,2],
		// 11:[1]}.
		Map<Long, Set<Long>> cancelDataMap = new HashMap<>(params.size());
		for (Object[] param : params) {
			Long dataId = (Long) param[0];
			Long orgId = (Long) param[1];
			cancelDataMap.computeIfAbsent(dataId, k->new HashSet<>()).add(orgId);
		}
		// params is passed in so that extension rejections are also dropped from the delete list.
		ExtActionInfo extActionInfo = beforeUnAssign(entity, cancelDataMap, params, result);
		// 汇总不可取消分配的提示
		showCancelAssignErrorTip(checkResult, unableCancelData);
		// 删除基础资料使用组织关系数据
		if (extActionInfo.isExecute()) {
			// The cache is cleared for every organization still selected in dataId2UseOrgIdMap,
			// not only those in params.
			Set<Long> useOrgIds = new HashSet<>(16);
			dataId2UseOrgIdMap.values().forEach(useOrgIds::addAll);
			deleteDataInfo(entity, params, useOrgIds);
			showCancelSuccessTip(entity, params);
			writeOpLog(params, entity, currentOrgId);
			return !params.isEmpty();
		}

		return false;
	}

	/**
	 * Decides, for each remaining requested pair, whether it can be cancelled, and collects the
	 * extra pairs that go with it. It iterates a deep copy, because exclusion during the loop
	 * removes organizations from dataId2UseOrgIdMap; the unableCancelDataIdOrgSet check catches
	 * pairs excluded after the copy was taken.
	 */
	private void validateOnOldModel(String entity, DynamicObject ctrlView, Long currentOrgId,
			Map<Long, Set<Long>> unableCancelData, List<Object[]> params) {
		Map<Long, Set<Long>> cancelDataMap = copyCancelData();
		// The control view's primary key is the organization view id used for every hierarchy
		// lookup below.
		long viewId = (Long) ctrlView.getPkValue();
		// 所有组织直接下级业务组织
		Map<Long, List<Long>> directSubOrgIdsMap = getDirectSubOrgIdsMap(viewId);
		// 所有组织子级（直接和间接）组织
		Map<Long, List<Long>> allSubOrgIdsMap = getAllSubOrgIdsMap(viewId);
		// Data id → subordinate organizations that use it by assignment with strategy "1"; any
		// such use below an organization blocks the cancel there.
		Map<Long, List<Long>> dataUseRegMap = getDataCuUseRegMap(directSubOrgIdsMap, entity);
		// Data id → direct subordinate organizations that use it without assignment; these are
		// cancelled along with the parent organization.
		Map<Long, List<Long>> isNotCuDataUseRegMap = getIsNotCuDataUseRegMap(directSubOrgIdsMap, entity, currentOrgId);

		boolean customEntity = !BaseDataServiceHelper.isNoneCustomEntity(entity);
		Map<Long, List<Long>> masterId2IdMap = getMasterIdToIdInfo();
		boolean isEnableHistory = BaseDataBusinessServiceUtils.isEnableVersion(entity);
		//校验
		for (Entry<Long, Set<Long>> entry : cancelDataMap.entrySet()) {
			Long currentDataId = entry.getKey();
			// Stays 0 for non-custom entities, where the master lookup is skipped.
			Long masterId = 0L;
			DynamicObject baseData = baseDataMap.get(currentDataId);
			// Records not loaded by initDataInfo get neither a success nor a failure result.
			if (null == baseData) {
				continue;
			}
			if(customEntity){
				masterId = getMasterIdFromDynamicObject(baseData);
			}
			Set<Long> useOrgIds = entry.getValue();
			for (Long orgId : useOrgIds) {
				// Keys are the data id and organization id concatenated as text, e.g. data 12 and
				// org 345 → "12345".
				if (unableCancelDataIdOrgSet.contains(currentDataId.toString() + orgId)) {
					treeDataSubUnCancelAssign(unableCancelData, currentDataId, orgId);
					continue;
				}
				Set<Long> subOrgIds = new HashSet<>(16);
				// 控制策略为1时需校验所有下级组织的个性化数据
				if (customEntity && "1".equals(baseData.getString("ctrlstrategy"))
						&& !CollectionUtils.isEmpty(allSubOrgIdsMap.get(orgId))) {
					subOrgIds.addAll(allSubOrgIdsMap.get(orgId));
				}
				// 个性化校验不通过则跳过当前组织
				if ((!isEnableHistory && customEntity)&& customValidate(masterId2IdMap, currentDataId, masterId, orgId, subOrgIds)) {
					continue;
				}
				List<Long> directSubOrgIds = directSubOrgIdsMap.get(orgId);
				// 当前组织无下级，直接取消
				if (CollectionUtils.isEmpty(directSubOrgIds)) {
					params.add(packCancelParams(currentDataId, orgId));
					continue;
				}
				// Returns a subordinate that uses the data by assignment and is not itself being
				// cancelled. Example: cancel data 10 at A, where child B has 10 assigned. If B is
				// not in the request, A is blocked; if B is also requested, A proceeds.
				Long unableOrgId = getAlreadyAssignSubOrgId(useOrgIds, currentDataId, directSubOrgIdsMap, dataUseRegMap,
						orgId);
				// 当前组织下级已分配，记录为不可取消
				if (null != unableOrgId) {
					unableCancelData.computeIfAbsent(currentDataId, k->new HashSet<>(10)).add(orgId);
					continue;
				}

				// Cancelling at this organization also drops non-assigned uses in direct
				// subordinates, plus every sibling record under the same master at this
				// organization.
				params.add(packCancelParams(currentDataId, orgId));
				params.addAll(packNotCuParams(isNotCuDataUseRegMap, currentDataId, useOrgIds, directSubOrgIds));
				params.addAll(packCustomDataParams(masterId2IdMap, currentDataId, masterId, orgId));
			}
		}
	}

	/**
	 * Records the pair as blocked only for tree data and only when unableCancelData already has an
	 * entry; otherwise the pair is just skipped.
	 */
	private void treeDataSubUnCancelAssign(Map<Long, Set<Long>> unableCancelData, Long dataId, Long orgId) {
		if (isTreeTypeBaseData && !CollectionUtils.isEmpty(unableCancelData)) {
			// 树形挂靠上级不可取消，封装下级组织不可取消
			unableCancelData.computeIfAbsent(dataId, k->new HashSet<>(10)).add(orgId);
			return;
		}
	}

	/**
	 * Collects the union of the requested organizations and fetches the subordinate map for all of
	 * them in one call.
	 */
	private Map<Long, List<Long>> getAllSubOrgIdsMap(long viewId) {
		Map<Long, Set<Long>> cancelDataMap = copyCancelData();
		Set<Long> useOrgIds = new HashSet<>(cancelDataMap.size());
		for (Entry<Long, Set<Long>> entry : cancelDataMap.entrySet()) {
			useOrgIds.addAll(entry.getValue());
		}
		return OrgUnitServiceHelper.getAllSubordinateOrgMap(viewId, new ArrayList<>(useOrgIds), true);
	}

	/**
	 * 取消分配成功提示
	 */
	private void showCancelSuccessTip(String entityId, List<Object[]> params) {
		// Rebuilds the final delete pairs per data id, runs the plugin callback with them, and
		// adds one success result per data id with an empty message.
		Map<Long, Set<Long>> successMap = new HashMap<>(params.size());
		for (Object[] param : params) {
			Long dataId = Long.valueOf(param[0].toString());
			Long orgId = Long.valueOf(param[1].toString());
			successMap.computeIfAbsent(dataId, k->new HashSet<>()).add(orgId);
		}
		afterUnAssign(entityId, successMap);
		addResult(successMap, "", true);

	}

	/**
	 * Copies each organization set, so removing from dataId2UseOrgIdMap does not change the copy
	 * and the reverse.
	 */
	private Map<Long, Set<Long>> copyCancelData() {
		Map<Long, Set<Long>> copy = new HashMap<>(dataId2UseOrgIdMap.size());
		for (Entry<Long, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
			copy.put(entry.getKey(), new HashSet<>(entry.getValue()));
		}
		return copy;
	}

	/**
	 * 树形基础资料数据完整性校验
	 */
	private void checkTreeDataIntegrity(String entity) {
		Set<Long> selectDataIds = new HashSet<>(16);
		// 选择的数据
		selectDataIds.addAll(dataId2UseOrgIdMap.keySet());
		Set<Long> orgIds = new HashSet<>(useOrgId2NameMap.size());
		orgIds.addAll(useOrgId2NameMap.keySet());
		// 组织对应的数据
		Map<Long, Set<Long>> assignDataInfo = getAssignDataInfo(selectDataIds, orgIds, entity);
		Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
		for (Entry<Long, Long> entry : dataId2PidMap.entrySet()) {
			Long dataId = entry.getKey();
			Long pid = entry.getValue();
			Set<Long> selectOrgIds = dataId2UseOrgIdMap.get(pid);
			// Children that are themselves being cancelled do not block their parent.
			if (selectDataIds.contains(dataId) || CollectionUtils.isEmpty(selectOrgIds)) {
				continue;
			}
			for (Long orgId : selectOrgIds) {
				Set<Long> assignDataId = assignDataInfo.get(orgId);
				if (!CollectionUtils.isEmpty(assignDataId) && assignDataId.contains(dataId)) {
					unableCancelData2OrgMap.computeIfAbsent(pid, k->new HashSet<>(16)).add(orgId);
					// 增加其他不可取消分配的数据提示信息
					unableCancelAssignDataMap.computeIfAbsent(pid, k->new HashSet<>(16)).add(dataId2OrgNameMap.get(dataId));
					unableCancelMap.computeIfAbsent(pid, k->new HashSet<>(16)).add(orgId);
				}
			}
		}
		excludeUnableCancelData(unableCancelData2OrgMap);
	}

	/**
	 * 递归剔除不可取消的基础资料
	 */
	private void excludeUnableCancelData(Map<Long, Set<Long>> unableCancelData2OrgMap) {
		for (Entry<Long, Set<Long>> entry : unableCancelData2OrgMap.entrySet()) {
			Long dataId = entry.getKey();
			String strategy = dataStrategyMap.get(dataId);
			// 只有控制策略为1或2（自由策略）时才判断子级数据可取消分配
			if (!"1".equals(strategy) && !"2".equals(strategy)) {
				continue;
			}
			Set<Long> unableCancelOrgIds = entry.getValue();
			Set<Long> selectOrgId = dataId2UseOrgIdMap.get(dataId);
			if (!CollectionUtils.isEmpty(selectOrgId)) {
				selectOrgId.removeAll(unableCancelOrgIds);
			}
			for (Long unableCancelOrgId : unableCancelOrgIds) {
				unableCancelDataIdOrgSet.add(dataId.toString() + unableCancelOrgId);
				if ("1".equals(strategy)) {
					Long parentOrgId = child2ParentOrgMap.get(unableCancelOrgId);
					eachExcludeUnableCancelOrg(parentOrgId, dataId2UseOrgIdMap.get(dataId), dataId);
					eachExcludeUnableCancelData(unableCancelOrgId, dataId);
				} else {
					// 自由策略只逐级剔除当前数据及其上级数据在该组织的取消分配
					eachExcludeUnableCancelDataOnFreeType(dataId, unableCancelOrgId);
				}
			}
		}
	}

	/**
	 * 递归拿到所有父级组织
	 */
	private void eachExcludeUnableCancelOrg(Long parentOrgId, Set<Long> selectOrgIds, Long dataId) {
		if (CollectionUtils.isEmpty(selectOrgIds) || null == parentOrgId) {
			return;
		}
		if (selectOrgIds.contains(parentOrgId)) {
			// 保持日志展示完整，拼装不能取消的组织
			unableCancelMap.computeIfAbsent(dataId, k->new HashSet<>()).add(parentOrgId);
		}
		unableCancelDataIdOrgSet.add(dataId.toString() + parentOrgId);
		selectOrgIds.remove(parentOrgId);
		parentOrgId = child2ParentOrgMap.get(parentOrgId);
		eachExcludeUnableCancelOrg(parentOrgId, selectOrgIds, dataId);
	}

	/**
	 * 递归剔除父级数据
	 */
	private void eachExcludeUnableCancelData(Long currentOrgId, Long currentDataId) {
		Long parentDataId = dataId2PidMap.get(currentDataId);
		if (null == parentDataId) {
			return;
		}
		Set<Long> selectOrgIds = dataId2UseOrgIdMap.get(parentDataId);
		if (!CollectionUtils.isEmpty(selectOrgIds)) {
			eachExcludeUnableCancelOrg(currentOrgId, selectOrgIds, parentDataId);
		}
		eachExcludeUnableCancelData(currentOrgId, parentDataId);
	}

	/**
	 * 自由策略逐级取消对应不可取消的数据
	 */
	private void eachExcludeUnableCancelDataOnFreeType(Long dataId, Long currentOrgId) {
		if (null == dataId) {
			return;
		}
		unableCancelDataIdOrgSet.add(dataId.toString() + currentOrgId);
		Set<Long> selectOrgIds = dataId2UseOrgIdMap.get(dataId);
		if (!CollectionUtils.isEmpty(selectOrgIds)) {
			selectOrgIds.remove(currentOrgId);
		}
		dataId = dataId2PidMap.get(dataId);
		eachExcludeUnableCancelDataOnFreeType(dataId, currentOrgId);
	}

	/**
	 * 组织分配数据
	 */
	private Map<Long, Set<Long>> getAssignDataInfo(Set<Long> dataIds, Set<Long> orgIds, String entity) {
		Set<Long> allDataIds = new HashSet<>(dataIds);
		allDataIds.addAll(dataId2PidMap.keySet());
		MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
		SqlBuilder builder = new SqlBuilder();
		builder.append(String.format(
				"select fdataid, fuseorgid from %s_u where ", dt.getAlias()));
		builder.appendIn(FIELD_DATA_ID, allDataIds.toArray()).append(" and ");
		builder.appendIn(FIELD_USE_ORGID, orgIds.toArray()).append(";");
		return DB.query(DBRoute.of(dt.getDBRouteKey()), builder,
				(ResultSet rs) -> {
					Map<Long, Set<Long>> resultMap = new HashMap<>(16);
					while (rs.next()) {
						resultMap.computeIfAbsent(rs.getLong(FIELD_USE_ORGID), k -> new HashSet<>(16)).add(rs.getLong(FIELD_DATA_ID));
					}
					return resultMap;
				});
	}

	/**
	 * 个性化基础资料其他组织数据
	 */
	private List<Object[]> packCustomDataParams(Map<Long, List<Long>> masterId2IdMap, Long currentDataId,
			Long masterId, Long orgId) {
		List<Long> dataIds = masterId2IdMap.get(masterId);
		// 当前取消数据不是主数据时，同时取消同一主数据下的所有数据
		if (!currentDataId.equals(masterId) && !CollectionUtils.isEmpty(dataIds)) {
			List<Object[]> params = new ArrayList<>(dataIds.size());
			dataIds.forEach(dataId -> params.add(packCancelParams(dataId, orgId)));
			return params;
		}
		return Collections.emptyList();
	}

	/**
	 * 当前数据在直接下级组织中非分配方式使用的数据
	 */
	private List<Object[]> packNotCuParams(Map<Long, List<Long>> isNotCuDataUseRegMap, Long currentDataId,
			Set<Long> useOrgIds, List<Long> directSubOrgIds) {
		List<Long> isNotCuOrgIds = getIsNotCuOrgIds(currentDataId, directSubOrgIds, isNotCuDataUseRegMap);
		if (CollectionUtils.isEmpty(isNotCuOrgIds)) {
			return Collections.emptyList();
		}
		List<Object[]> params = new ArrayList<>(isNotCuOrgIds.size());
		for (Long notCuOrgId : isNotCuOrgIds) {
			if (!useOrgIds.contains(notCuOrgId)) {
				params.add(packCancelParams(currentDataId, notCuOrgId));
			}
		}
		return params;
	}

	/**
	 * 封装值
	 */
	private Object[] packCancelParams(Long dataId, Long orgId) {
		Object[] param = new Object[2];
		param[0] = dataId;
		param[1] = orgId;
		return param;
	}

	/**
	 * 根据插件进行校验
	 * 
	 * @return 校验结果
	 */
	private List<Object[]> businessValidate(String entity, List<Long[]> unAssignDataList) {
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
		if (null == baseDataCtrlPlugin) {
			return Collections.emptyList();
		}
		Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
		List<Object[]> checkResult = baseDataCtrlPlugin.unAssignCheckWitchDetail(unAssignDataList);
		// 明细接口无结果时兼容老接口
		if (CollectionUtils.isEmpty(checkResult)) {
			List<Long[]> checkResultOlds = baseDataCtrlPlugin.unAssignCheck(unAssignDataList);
			Object[] tempResult = null;
			Long tempDataId = null;
			Long tempUseOrgId = null;
			for (Long[] checkResultOld : checkResultOlds) {
				tempDataId = checkResultOld[0];
				tempUseOrgId = checkResultOld[1];
				tempResult = new Object[] {tempDataId, tempUseOrgId, ""};
				checkResult.add(tempResult);
			}
		}

		if (!CollectionUtils.isEmpty(checkResult)) {
			Long tempDataId = null;
			Long tempUseOrgId = null;
			for (Object[] tempResult : checkResult) {
				// Ids pass through String.valueOf, so Long, Integer or text ids from the plugin
				// all parse.
				tempDataId = Long.valueOf(String.valueOf(tempResult[0]));
				tempUseOrgId = Long.valueOf(String.valueOf(tempResult[1]));
				unableCancelMap.computeIfAbsent(tempDataId, k->new HashSet<>()).add(tempUseOrgId);
			}
		}
		for (Object[] dataArr : checkResult) {
			Long curDataId = Long.valueOf(String.valueOf(dataArr[0]));
			Set<Long> useOrgIds = dataId2UseOrgIdMap.get(curDataId);
			// Rows for data that is not requested, or no longer has any selected organization, are
			// ignored here.
			if (CollectionUtils.isEmpty(useOrgIds)) {
				continue;
			}
			Long useOrgId = Long.valueOf(dataArr[1].toString());
			if (isTreeTypeBaseData) {
				unableCancelData2OrgMap.computeIfAbsent(curDataId, k->new HashSet<>(16)).add(useOrgId);
				continue;
			}
			useOrgIds.remove(useOrgId);
		}

		if (isTreeTypeBaseData && !unableCancelData2OrgMap.isEmpty()) {
			excludeUnableCancelData(unableCancelData2OrgMap);
		}
		return checkResult;
	}

	/**
	 * 删除数据基础使用信息和使用范围控制基础信息
	 */
	private void deleteDataInfo(String entity, List<Object[]> params, Set<Long> useOrgIds) {
		if (CollectionUtils.isEmpty(params)) {
			return;
		}
		IDataEntityType dt = ORM.create().getDataEntityType(entity);
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		String dataTableName = dt.getAlias();
		// 删除使用注册表
		executeDelete(params, dataTableName + SUFFIX_BD_USE_REG, dbRoute);
		// 个性化基础资料需删除例外数据
		boolean isCustomEntity = !BaseDataServiceHelper.isNoneCustomEntity(entity);
		if (isCustomEntity) {
			executeDelete(params, dataTableName + SUFFIX_BD_EXC, dbRoute);
		}
		// 删除使用注册范围表数据
		executeDelete(params, dataTableName + SUFFIX_BD_USE_RANGE, dbRoute);
		// 清理基础资料过滤缓存
		if (!CollectionUtils.isEmpty(useOrgIds)) {
			BaseDataCtrlCache.clearBaseDataFilter(entity, useOrgIds);
		}
	}

	/**
	 * Sends the deletes in batches of 50,000 pairs. Example: 120,000 pairs → 50,000, 50,000, then
	 * the 20,000 left by the final check. Errors are logged and rethrown.
	 */
	private void executeDelete(List<Object[]> params, String dataTableName, DBRoute dbRoute) {
		try {
			String deleteUseRegSql = "delete from " + dataTableName + " where " + FIELD_DATA_ID + " = ? and " + FIELD_USE_ORGID + " = ?";
			List<Object[]> deleteParamsList = new ArrayList<>(params.size());
			for (Object[] param : params) {
				deleteParamsList.add(param);
				if (deleteParamsList.size() % 50000 == 0) {
					DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamsList);
					deleteParamsList.clear();
				}
			}
			if(!deleteParamsList.isEmpty()){
				DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamsList);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}

	}

	/**
	 * 初始化数据
	 */
	private void initDataInfo(String entity, Set<Long> dataIds) {
		Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache(entity, masterIdPropName,
				new QFilter[] {new QFilter("id", "in", dataIds)});
		Set<Long> masterIdSet = new HashSet<>(dataIds.size());
		dynamicObjects.values().forEach(bd ->{
			masterIdSet.add(getMasterIdFromDynamicObject(bd));
		});
		List<String> selectFieldList = new ArrayList<>(Arrays.asList(masterIdPropName, numberField, "createorg","ctrlstrategy"));
		String selectFields = String.join(",",selectFieldList);
		Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(entity, selectFields,
				new QFilter[] {new QFilter(masterIdPropName, "in", masterIdSet)});
		baseDataMap.putAll(objectMap);

	}

	/**
	 * key为主数据(master) id
	 */
	private Map<Long, List<Long>> getMasterIdToIdInfo() {
		Map<Long, List<Long>> masterId2IdMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : baseDataMap.values()) {
			Long masterId = getMasterIdFromDynamicObject(dynamicObject);
			masterId2IdMap.computeIfAbsent(masterId, k->new ArrayList<>(1)).add((Long) dynamicObject.getPkValue());
		}
		return masterId2IdMap;
	}

	/**
	 * 个性化基础资料取消分配校验
	 * 
	 * @return 是否有个性化数据 true:有 false:无
	 */
	private boolean customValidate(Map<Long, List<Long>> masterId2IdMap, Long currentDataId, Long masterId, Long useOrgId,
			Set<Long> subOrgIds) {
		Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
		boolean hasCustomData = false;
		List<Long> dataIds = masterId2IdMap.get(masterId);
		for (Long dataId : dataIds) {
			DynamicObject curObj = baseDataMap.get(dataId);
			if (null == curObj) {
				continue;
			}
			Long createOrgId = curObj.getLong("createorg.id");
			String ctrlStrategy = curObj.getString("ctrlstrategy");
			if ("1".equals(ctrlStrategy)) {
				if (!masterId.equals(dataId) && subOrgIds.contains(createOrgId)) {
					if (isTreeTypeBaseData) {
						unableCancelData2OrgMap.computeIfAbsent(currentDataId, k->new HashSet<>(16)).add(useOrgId);
						excludeUnableCancelData(unableCancelData2OrgMap);
					}
					String createOrgName = String.valueOf(curObj.get("createorg.name"));
					String number = curObj.getString(numberField);
					personalDataMap.computeIfAbsent(number, k->new HashSet<>(16)).add(createOrgName);
					hasCustomData = true;
				}
				continue;
			}
			// 当前使用组织存在个性化数据则不可取消
			if (!masterId.equals(dataId) && useOrgId.equals(createOrgId)) {
				if (isTreeTypeBaseData) {
					unableCancelData2OrgMap.computeIfAbsent(currentDataId, k->new HashSet<>(16)).add(createOrgId);
					excludeUnableCancelData(unableCancelData2OrgMap);
				}
				String number = curObj.getString(numberField);
				personalDataMap.computeIfAbsent(number, k->new HashSet<>(16)).add(useOrgId2NameMap.get(useOrgId));
				hasCustomData = true;
			}
		}

		if (isTreeTypeBaseData && !unableCancelData2OrgMap.isEmpty()) {
			excludeUnableCancelData(unableCancelData2OrgMap);
		}
		if (hasCustomData) {
			Set<Long> tempOrgIds = unableCancelMap.get(currentDataId);
			if (null == tempOrgIds) {
				tempOrgIds = new HashSet<>(16);
			}
			unableCancelMap.put(currentDataId, tempOrgIds);
			tempOrgIds.add(useOrgId);
		}
		return hasCustomData;
	}

	/**
	 * 递归拿到父id
	 */
	private void getAllParentDataId(Long dataId, List<Long> parentDataIds) {
		Long parentDataId = allDataId2PidMap.get(dataId);
		if (null == parentDataId) {
			return;
		}
		if (parentDataIds.contains(parentDataId)) {
			return;
		}
		parentDataIds.add(parentDataId);
		getAllParentDataId(parentDataId, parentDataIds);
	}

	/**
	 * The master property may hold a reference object (its primary key is used) or a plain Long.
	 * For "masterid" it falls back to "masterid_id"; anything else gives 0.
	 */
	private Long getMasterIdFromDynamicObject(DynamicObject baseData) {
		Long masterId = 0L;
		if(baseData == null){
			return masterId;
		}
		Object value = baseData.get(masterIdPropName);
		if(null == value && "masterid".equals(masterIdPropName)){
			value = baseData.get("masterid_id");
		}
		if (value instanceof DynamicObject) {
			DynamicObject masterObj = (DynamicObject)value;
			masterId = (Long) masterObj.getPkValue();
		} else if(value instanceof Long){
			return (Long)value;
		}
		return masterId;
	}

	/**
	 * 所有组织直接下级业务组织
	 */
	private Map<Long, List<Long>> getDirectSubOrgIdsMap(long viewId) {
		ORM orm = ORM.create();
		Map<Long, List<Long>> directSubOrgIdsMap = new HashMap<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		for (Entry<Long, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
			Set<Long> dataOrgIds = entry.getValue();
			orgIds.addAll(dataOrgIds);
			for (Long orgId : orgIds) {
				directSubOrgIdsMap.put(orgId, new ArrayList<>(16));
			}
		}
		QFilter[] filters = new QFilter[] {new QFilter("view.id", "=", viewId),
				new QFilter(FIELD_ORG_PARENT_ID, "in", orgIds)};
		try (DataSet ds = orm.queryDataSet(getClass().getName(), ENTITY_ORG_STRUCTURE, FIELD_ORG_ID + ',' + FIELD_ORG_PARENT_ID, filters)) {
			for (Row row : ds) {
				Long orgId = row.getLong(FIELD_ORG_ID);
				Long orgParentId = row.getLong(FIELD_ORG_PARENT_ID);
				if (null == orgId || null == orgParentId) {
					continue;
				}
				// The parent id is always a seeded key, because the filter limits parents to the
				// requested organizations.
				directSubOrgIdsMap.get(orgParentId).add(orgId);
			}
		}

		return directSubOrgIdsMap;
	}

	/**
	 * 构造业务取消分配校验数据集
	 */
	private List<Long[]> getBusinessCancelAssignCheckData(Set<Long> dataIds) {
		List<Long[]> unAssignDataList = new ArrayList<>(10);
		for (Entry<Long, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
			Long dataId = entry.getKey();
			dataIds.add(dataId);
			for (Long orgId : entry.getValue()) {
				Long[] unAssignData = new Long[] {dataId, orgId};
				unAssignDataList.add(unAssignData);
			}
		}
		return unAssignDataList;
	}

	/**
	 * 获取直接下级组织中分配方式使用且控制策略为1的数据
	 */
	private Map<Long, List<Long>> getDataCuUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity) {
		return getDataUseRegMap(directSubOrgIdsMap, entity, null, true);
	}

	/**
	 * 获取直接下级组织中非分配方式使用且使用组织不是创建组织的数据
	 */
	private Map<Long, List<Long>> getIsNotCuDataUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity,
			Long createOrgId) {
		return getDataUseRegMap(directSubOrgIdsMap, entity, createOrgId, false);
	}

	/**
	 * Gathers the direct subordinates of all requested organizations and, if there are none,
	 * returns an empty map without querying. Otherwise it joins the use-registration table to the
	 * main table for the requested data. In the non-assigned branch, a data id whose rows are all
	 * filtered out still gets an empty list.
	 */
	private Map<Long, List<Long>> getDataUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity,
			Long createOrgId, boolean isSelectCuData) {
		Set<Object> orgIds = new HashSet<>(16);
		List<Object> dataIds = new ArrayList<>(dataId2UseOrgIdMap.size());
		for (Entry<Long, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
			Long dataId = entry.getKey();
			dataIds.add(dataId);
			for (Long orgId : entry.getValue()) {
				List<Long> directSubOrgIds = directSubOrgIdsMap.get(orgId);
				if (CollectionUtils.isEmpty(directSubOrgIds)) {
					continue;
				}
				orgIds.addAll(directSubOrgIds);
			}
		}
		if (orgIds.isEmpty()) {
			return new HashMap<>(0);
		}
		IDataEntityType dt = ORM.create().getDataEntityType(entity);
		String dataTableName = dt.getAlias();
		String dataTableUseName = dataTableName + SUFFIX_BD_USE_REG;
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append(String.format(
				"SELECT mu.fdataid,mu.fuseorgid uoid from %s mu INNER JOIN %s m on m.fid = mu.fdataid where ",
				dataTableUseName, dataTableName));
		sqlBuilder.appendIn("mu.fdataid", dataIds).append(" and ");
		sqlBuilder.appendIn("mu.fuseorgid", orgIds.toArray());
		if (isSelectCuData) {
			sqlBuilder.append(" and mu.FisAssign = '1' and mu.fctrlstrategy = '1';");
		} else {
			sqlBuilder.append(" and mu.FisAssign = '0' and mu.fcreateorgid <> mu.fuseorgid;");
		}
		return DB.query(DBRoute.of(dt.getDBRouteKey()), sqlBuilder, (ResultSet rs) -> {
			Map<Long, List<Long>> map = new HashMap<>(orgIds.size());
			while (rs.next()) {
				Long dataId = rs.getLong(1);
				Long useOrgId = rs.getLong(2);
				if (isSelectCuData) {
					map.computeIfAbsent(dataId, k->new ArrayList<>(16)).add(useOrgId);
				} else {
					List<Long> orgIdList = map.computeIfAbsent(dataId, k->new ArrayList<>(16));
					if (!createOrgId.equals(useOrgId)) {
						orgIdList.add(useOrgId);
					}
				}
			}
			return map;
		});
	}

	/**
	 * 取消分配是否存在下级已经分配的组织,存在则返回对应组织id
	 */
	private Long getAlreadyAssignSubOrgId(Set<Long> useOrgIds, Long dataId, Map<Long, List<Long>> directSubOrgIdsMap,
			Map<Long, List<Long>> dataUseRegMap, Long currentOrgId) {
		List<Long> useOrgList = dataUseRegMap.get(dataId);
		if (CollectionUtils.isEmpty(useOrgList)) {
			return null;
		}
		Set<Long> directAndInDirectSubOrgIds = getDirectAndInDirectSubOrgIds(directSubOrgIdsMap, currentOrgId);
		for (Long useOrgId : useOrgList) {
			if (directAndInDirectSubOrgIds.contains(useOrgId) && !useOrgIds.contains(useOrgId)) {
				if (isTreeTypeBaseData) {
					Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
					unableCancelData2OrgMap.computeIfAbsent(dataId, k->new HashSet<>(10)).add(currentOrgId);
					excludeUnableCancelData(unableCancelData2OrgMap);
				}
				return useOrgId;
			}
		}
		return null;
	}

	/**
	 * 获取当前组织的直接和间接下级组织
	 */
	private Set<Long> getDirectAndInDirectSubOrgIds(Map<Long, List<Long>> directSubOrgIdsMap, Long currentSelectOrgId) {
		Set<Long> directAndInDirectSubOrgIds = new HashSet<>(directSubOrgIdsMap.size());
		List<Long> directSubOrgIds = directSubOrgIdsMap.get(currentSelectOrgId);
		directAndInDirectSubOrgIds.addAll(directSubOrgIds);
		for (Long inDirectSubOrgId : directSubOrgIds) {
			List<Long> inDirectSubOrgIds = directSubOrgIdsMap.get(inDirectSubOrgId);
			if (CollectionUtils.isEmpty(inDirectSubOrgIds)) {
				continue;
			}
			directAndInDirectSubOrgIds.addAll(getDirectAndInDirectSubOrgIds(directSubOrgIdsMap, inDirectSubOrgId));
		}
		return directAndInDirectSubOrgIds;
	}

	/**
	 * 获取直接下级中非分配方式使用当前数据的组织
	 */
	private List<Long> getIsNotCuOrgIds(Long dataId, List<Long> directSubOrgIds,
			Map<Long, List<Long>> isNotCuDataUseRegMap) {
		List<Long> useOrgIds = isNotCuDataUseRegMap.get(dataId);
		List<Long> isNotCuOrgIds = new ArrayList<>(10);
		if (CollectionUtils.isEmpty(useOrgIds)) {
			return isNotCuOrgIds;
		}
		for (Long useOrgId : useOrgIds) {
			if (directSubOrgIds.contains(useOrgId)) {
				isNotCuOrgIds.add(useOrgId);
			}
		}
		return isNotCuOrgIds;
	}

	/**
	 * 取消分配校验提示
	 */
	private void showCancelAssignErrorTip(List<Object[]> checkResult, Map<Long, Set<Long>> unableCancelData) {
		if (!unableCancelAssignDataMap.isEmpty()) {
			showTreeDataValidateTipNotification();
			return;
		}
		if (!personalDataMap.isEmpty()) {
			Map<Long, String> orgNameMap = getOrgNameMap(unableCancelMap);
			Set<Entry<Long, Set<Long>>> unableCancelES = unableCancelMap.entrySet();
			for (Entry<Long, Set<Long>> entry : unableCancelES) {
				Long dataId = entry.getKey();
				Set<Long> useOrgIds = entry.getValue();
				Map<Long, Set<Long>> unableCancelMapTemp = new HashMap<>(1);
				unableCancelMapTemp.put(dataId, useOrgIds);
				String number = dataId2NumberMap.get(dataId);
				Set<String> customerOrgCol = personalDataMap.get(number);
				// Data with personalized copies gets one message per organization name; other
				// entries in unableCancelMap get one subordinate-assignment message per
				// organization.
				if (!CollectionUtils.isEmpty(customerOrgCol)) {
					for (String orgName : customerOrgCol) {
						String msg = ResManager.loadKDString("%1$s：在组织【%2$s】中存在个性化数据，请先删除个性化数据再取消分配。", "CancelAssignService_1",
								SYSTEM_TYPE);
						addResult(unableCancelMapTemp, String.format(msg, number, orgName), false);
					}
					continue;
				}
				for (Long useOrgId : useOrgIds) {
					String msg = ResManager.loadKDString("%1$s：在【%2$s】取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。",
							"CancelAssignService_3", SYSTEM_TYPE);
					addResult(unableCancelMapTemp, String.format(msg, number, orgNameMap.get(useOrgId)), false);
				}
			}
			return;
		}
		if (unableCancelData.isEmpty()) {
			if (checkResult.isEmpty()) {
				return;
			}
			addBusinessValidateErrorTip(checkResult);
		} else {
			if (checkResult.isEmpty()) {
				getUnableCancelAssignMsg(unableCancelData);
				return;
			}
			addBusinessValidateErrorTip(checkResult);
		}

	}

	/**
	 * 获取组织名称
	 */
	private static Map<Long, String> getOrgNameMap(Map<Long, Set<Long>> unableCancelData) {
		Set<Long> orgIds = new HashSet<>();
		Optional.ofNullable(unableCancelData).orElseGet(Collections::emptyMap).values().forEach(orgIds::addAll);
		QFilter[] filters = new QFilter[] {new QFilter("id", "in", orgIds)};
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id,name", filters);
		Map<Long,String> orgNameMap = new HashMap<>(orgCol.size());
		orgCol.forEach(org -> orgNameMap.put(org.getLong("id"), org.getString("name")));
		return orgNameMap;
	}

	/**
	 * 根据校验返回结果提示
	 */
	private void addBusinessValidateErrorTip(List<Object[]> checkResult) {
		if (checkResult.isEmpty()) {
			return;
		}
		Map<Long, Set<Long>> errorMap = null;
		Set<Long> errorSet = null;
		String number = null;
		String orgName = null;
		for (Object[] checkResultTemp : checkResult) {
			Long dataId = Long.valueOf(checkResultTemp[0].toString());
			Long orgId = Long.valueOf(checkResultTemp[1].toString());
			String errorMsg = null == checkResultTemp[2] ? "" : checkResultTemp[2].toString();
			errorMap = new HashMap<>(1);
			errorSet = new HashSet<>(1);
			errorSet.add(orgId);
			errorMap.put(dataId, errorSet);
			number = dataId2NumberMap.get(dataId);
			orgName = useOrgId2NameMap.get(orgId);
			String msg = ResManager.loadKDString("%1$s：在组织【%2$s】取消分配失败。%3$s", "CancelAssignService_0", SYSTEM_TYPE);
			addResult(errorMap, String.format(msg, number, orgName, errorMsg), false);
		}

	}

	/**
	 * Adds one result per map entry; all of them share the same message and success flag.
	 */
	private void addResult(Map<Long, Set<Long>> unableCancelData, String errorMsg, boolean isSuccess) {
		Set<Entry<Long, Set<Long>>> entrySet = unableCancelData.entrySet();
		for (Entry<Long, Set<Long>> entry : entrySet) {
			CancelAssignResult cancelAssignResult = new CancelAssignResult();
			cancelAssignResult.setDataId(entry.getKey());
			cancelAssignResult.setOrgIds(new ArrayList<>(entry.getValue()));
			cancelAssignResult.setSuccess(isSuccess);
			cancelAssignResult.setErrorMsg(errorMsg);
			result.add(cancelAssignResult);
		}
	}

	/**
	 * 树形基础资料校验正常不通过提示
	 */
	private void showTreeDataValidateTipNotification() {
		String msg = ResManager.loadKDString("%1$s：在组织【%2$s】中存在下级资料，请先取消该下级资料的分配或者删除该下级资料。", "CancelAssignService_2",
				SYSTEM_TYPE);
		Map<Long, Set<Long>> tempErrorMap = null;
		Set<Long> tempOrgSet = null;
		for (Entry<Long, Set<Long>> entry : unableCancelMap.entrySet()) {
			String dataNumber = dataId2NumberMap.get(entry.getKey());
			Set<Long> values = entry.getValue();
			for (Long value : values) {
				tempErrorMap = new HashMap<>(1);
				tempOrgSet = new HashSet<>(1);
				tempOrgSet.add(value);
				tempErrorMap.put(entry.getKey(), tempOrgSet);
				String orgName = useOrgId2NameMap.get(value);
				addResult(tempErrorMap,  String.format(msg, dataNumber, orgName), false);
			}
		}

	}

	/**
	 * Adds one message per blocked organization, and each result carries the full organization set
	 * of that data. Example: data 10 blocked at {A,B} → two results, both listing [A,B], with
	 * messages naming A and B.
	 */
	private void getUnableCancelAssignMsg(Map<Long, Set<Long>> unableCancelData) {
		Map<Long, String> orgNameMap = getOrgNameMap(unableCancelData);
		for (Entry<Long, Set<Long>> entry : unableCancelData.entrySet()) {
			Long dataId = entry.getKey();
			String dataNumber = dataId2NumberMap.get(dataId);
			Set<Long> values = entry.getValue();
			for (Long orgId : values) {
				String msg = ResManager.loadKDString("%1$s：在【%2$s】取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。",
						"CancelAssignService_3", SYSTEM_TYPE);
				Map<Long, Set<Long>> unableCancelDataTemp = new HashMap<>(10);
				unableCancelDataTemp.put(dataId, values);
				addResult(unableCancelDataTemp, String.format(msg, dataNumber, orgNameMap.get(orgId)), false);
			}
		}
	}

	/**
	 * Writes one application log entry per call, not one per pair, and only when something was
	 * deleted.
	 */
	private void writeOpLog(List<Object[]> params, String entity, Long currentOrgId) {
		if (CollectionUtils.isEmpty(params)) {
			return;
		}
		List<AppLogInfo> logs = new ArrayList<>(1);
		Date opTime = new Date();
		RequestContext context = RequestContext.get();
		Long userId = context.getCurrUserId();

		OpLogAppInfo appLogInfo = new OpLogAppInfo();
		appLogInfo.setUserID(userId);
		appLogInfo.setOrgID(currentOrgId);
		appLogInfo.setAccountId(context.getAccountId());
		appLogInfo.setClientIP(context.getLoginIP());
		appLogInfo.setClientName(context.getClient());
		appLogInfo.setClientType(context.getClient());
		appLogInfo.setTenantId(context.getTenantId());
		appLogInfo.setLanguage(context.getLang().name());
		appLogInfo.setOpTime(opTime);
		appLogInfo.setOpName("Cancel Assign", new MultiLangEnumBridge("取消分配", "CancelAssignService_4", SYSTEM_TYPE));
		appLogInfo.setOpDesc(new MultiLangEnumBridge(
				"操作完成，详情可见管控日志，具体路径：【基础服务云】-【企业建模】-【管控策略】-【管控日志】。", "CancelAssignService_5", SYSTEM_TYPE));
		appLogInfo.setBizObjID(entity);
		appLogInfo.setBizAppID(appId);
		logs.add(appLogInfo);
		LogServiceHelper.addBatchLog(logs);
	}

	/**
	 * Builds the cross product of requested data and organizations, reads organization names and
	 * record numbers, and for tree entities also loads the hierarchy. Example: data {10,11}, orgs
	 * {A,B} → {10:{A,B}, 11:{A,B}}.
	 */
	private void init(String entityId, Set<Long> allDataIds, Set<Long> allUseOrgIds) {
		isTreeTypeBaseData = BaseDataCommonService.isTreeType(entityId);
		boolean isOtherMasterIdType = BaseDataCommonService.isOtherMasterIdType(entityId);
		numberField = isOtherMasterIdType ? "masterid.number" : "number";
		masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
		Map<Long, Set<Long>> cancelData = new HashMap<>(allDataIds.size());
		allDataIds.forEach(dataId -> cancelData.computeIfAbsent(dataId, k->new HashSet<>()).addAll(allUseOrgIds));
		dataId2UseOrgIdMap = new HashMap<>(cancelData);
		QFilter[] orgFilters = new QFilter[] {new QFilter("id", "in", allUseOrgIds)};
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id,name", orgFilters);
		orgCol.forEach(org -> useOrgId2NameMap.put(org.getLong("id"), org.getString("name")));

		QFilter[] dataFilters = new QFilter[] {new QFilter("id", "in", allDataIds)};
		DynamicObjectCollection dataCol = QueryServiceHelper.query(entityId,
				"id," + numberField+",ctrlstrategy,createorg.id", dataFilters);
		List<Long> useOrgList = new ArrayList<>(10);
		dataCol.forEach(data -> {
			dataId2NumberMap.put(data.getLong("id"), data.getString(numberField));
			useOrgList.add(data.getLong("createorg.id"));
		});

		if (isTreeTypeBaseData && !dataId2UseOrgIdMap.isEmpty()) {
			Set<Long> selectDataIds = new HashSet<>(16);
			// 选择的数据
			selectDataIds.addAll(dataId2UseOrgIdMap.keySet());
			String selectFields = "id,createorg.name,parent.id,ctrlstrategy";
			// Loads the requested records plus their direct children; a child is linked to its
			// parent only when that parent is requested.
			QFilter[] filters = { new QFilter("parent.id", "in", selectDataIds).or(new QFilter("id", "in", selectDataIds))};
			Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityId, selectFields,
					filters);
			for (Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
				DynamicObject data = entry.getValue();
				Long dataId = data.getLong("id");
				Long pId = data.getLong("parent.id");
				dataStrategyMap.put(dataId, data.getString("ctrlstrategy"));
				dataId2OrgNameMap.put(dataId, data.getString("createorg.name"));
				if (selectDataIds.contains(pId)) {
					dataId2PidMap.put(dataId, pId);
				}
			}

			filters = new QFilter[] { new QFilter("parent.id", "in", selectDataIds).or(new QFilter("id", "in", selectDataIds))};
			Map<Object, DynamicObject> allObjectMap = BusinessDataServiceHelper.loadFromCache(entityId, selectFields,
					filters);
			for (Entry<Object, DynamicObject> entry : allObjectMap.entrySet()) {
				DynamicObject data = entry.getValue();
				Long dataId = data.getLong("id");
				Long pId = data.getLong("parent.id");
				if (selectDataIds.contains(pId)) {
					allDataId2PidMap.put(dataId, pId);
				}
			}

			DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
			OrgTreeParam orgTreeParam = new OrgTreeParam();
			// The organization tree is built over the requested organizations within the control
			// view, and its root bounds the child-to-parent organization map used by the exclusion
			// walks.
			orgTreeParam.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
			orgTreeParam.setOrgViewId((Long)ctrlView.getPkValue());
			List<Long> orgIds = new ArrayList<>(useOrgId2NameMap.size());
			orgIds.addAll(useOrgId2NameMap.keySet());
			orgTreeParam.setOrgRangeList(orgIds);
			TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
			Long topOrgId = Long.valueOf(rootNode.getId());
			child2ParentOrgMap.putAll(new BaseDataCommonService().getChild2ParentOrgMap(orgIds, topOrgId, entityId));
			return;

		}
	}
}
