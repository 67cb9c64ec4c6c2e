/*
 * Builds ORM filters that select the assistant data rows of one category that a given org, or list
 * of orgs, may use. Each filter pins the group field to the category id and then limits the
 * creating org according to the category's control strategy. The single-org path checks visibility
 * by comparing org long numbers in the control view. The multi-org path reads the strategy and
 * view through SQL and intersects the category's visible orgs with the requested orgs or their
 * superiors. A constant "1" = 0 filter is returned when no rows should match.
 */
package kd.bos.basedata.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class AssistantDataServiceImpl implements IAssistantDataService
{

    private static  Log LOGGER = LogFactory.getLog(AssistantDataServiceImpl.class);

    private static final String ENTITY_ASSISTANT_GROUP          = "bos_assistantdatagroup";//辅助资料类别
    private static final String PROP_GROUP = "group";//分组字段
    private static final String PROP_ORG_ID      = "createorg.id";//创建组织字段
    private static final String DEFAULT_MAIN_VIEW_ID = "16";

    /**
     * Requires a non-null orgId, because it is unboxed at the creator comparison. One query on the
     * category supplies the control view number, control strategy and creating org that every
     * later step uses.
     */
    public QFilter getAssistantDataFilter(Long typeId, Long orgId) {
        //判断资料类别被删除
        QFilter[] qFilterInits = new QFilter[]{new QFilter("id", "=", typeId)};
        DynamicObject assistantdataInfo = QueryServiceHelper.queryOne(ENTITY_ASSISTANT_GROUP,
                "ctrlview.number,ctrlstrategy,createorg", qFilterInits);
        if (assistantdataInfo == null) {
            // 类别不存在(已被删除)时返回空结果
            return new QFilter("1", "=", 0);
        }

        // 类别 = typeId
        QFilter filter = new QFilter(PROP_GROUP, "=", typeId);
        String ctrlviewNumber = assistantdataInfo.getString("ctrlview.number");// 分配视图

        // 入参组织不是类别的创建组织且类别对其不可见时,返回空结果
        long groupOrgId = assistantdataInfo.getLong("createorg");
        if (orgId.longValue() != groupOrgId &&
                !isGroupVisibleToOrg(orgId, groupOrgId, ctrlviewNumber)) {
            return new QFilter("1", "=", 0);
        }
        String ctrlstrategy = assistantdataInfo.getString("ctrlstrategy");
        // Strategy "5" matches every row of the category whatever its creating org. "7" matches
        // only rows created by orgId. Any other value, null included, matches rows created by
        // orgId or by any of its superiors in the control view.
        if ("5".equals(ctrlstrategy)) {
            return filter;
        } else if ("7".equals(ctrlstrategy)) {
            QFilter createOrgFilter = new QFilter(PROP_ORG_ID, "=", orgId);
            return createOrgFilter.and(filter);
        } else {
            // orgId is appended so that rows it created itself also match; for example, superiors
            // [1, 2] of org 3 give createorg.id in [1, 2, 3].
            List<Long> allSuperorgs = ServiceFactory.getService(IOrgService.class).getAllSuperiorOrgs(ctrlviewNumber,orgId);
            allSuperorgs.add(orgId);
            QFilter createOrgFilter = new QFilter(PROP_ORG_ID, "in",
                    allSuperorgs);
            return createOrgFilter.and(filter);
        }
    }

    /**
     * Only a list of exactly one org goes to the single-org overload and its visibility check. A
     * null, empty or multi-org list starts from the category's visible orgs and narrows them
     * according to the strategy.
     */
    public QFilter getAssistantDataFilter(Long typeId, List<Long> orgIds) {
        if (!CollectionUtils.isEmpty(orgIds) && orgIds.size() == 1) {
            // 只有一个组织，直接相等就行
            return getAssistantDataFilter(typeId, orgIds.get(0));
        } else {
            String ctrlstrategy = getAssistantDataCtrlstrategy(typeId);
            String ctrlviewNumber = getAssistantDataCtrlView(typeId);
            Set<Long> createOrgIds = getVisibleOrgIds(typeId, ctrlviewNumber);
            //类别所创建的组织id 以及所有的下级组织id集合
            // 类别 = typeId
            QFilter filter = new QFilter(PROP_GROUP, "=", typeId);
            // For example, visible {1, 2, 3} and requested {2, 4} leave createorg.id in {2}.
            if ("7".equals(ctrlstrategy)) {
                createOrgIds.retainAll(new HashSet<>(orgIds));
                return new QFilter(PROP_ORG_ID, "in", createOrgIds).and(filter);
            } else if ("5".equals(ctrlstrategy)) {
                Set<Long> intersectOrgIds = new HashSet<>(createOrgIds);
                intersectOrgIds.retainAll(new HashSet<>(orgIds));
                if (intersectOrgIds.isEmpty()) {
                    return new QFilter("1", "=", 0);
                } else {
                    return new QFilter(PROP_ORG_ID, "in", createOrgIds).and(filter);
                }
            } else {
                Map<Long, List<Long>> allSuperorgsMap = ServiceFactory.getService(IOrgService.class).getAllSuperiorOrgs(ctrlviewNumber, orgIds);
                Set<Long> allSuperorgs = new HashSet<>(orgIds);
                if (!CollectionUtils.isEmpty(allSuperorgsMap)) {
                    allSuperorgsMap.values().forEach(allSuperorgs::addAll);
                }
                // createOrgIds = 类别可见的创建组织 allSuperorgs = 可用组织以及它的所有上级组织
                createOrgIds.retainAll(allSuperorgs);
                return new QFilter(PROP_ORG_ID, "in", createOrgIds).and(filter);
            }
        }
    }

    /**
     * Returns the first non-empty fctrlstrategy found for the category and falls back to "6" when
     * there is no row or the value is empty. The DataSet is closed in finally on both the early
     * return and the fallback.
     */
    public String getAssistantDataCtrlstrategy(Long typeId) {
        String sql = "select fctrlstrategy from T_BAS_ASSISTANTDATA where fid  = ?";
        DataSet ds = DB.queryDataSet(AssistantDataServiceImpl.class.getName(), DBRoute.basedata, sql,
                new Object[]{typeId});
        try {
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String ctrlstrategy = row.getString("fctrlstrategy");
                if (StringUtils.isNotEmpty(ctrlstrategy)) {
                    return ctrlstrategy;
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return "6";
    }

    public String getAssistantDataCtrlView(Long typeId) {
        String sql = "select a.fnumber from t_bas_assistantdata t ,t_org_viewschema a where t.fctrlviewid = a.fid and t.fid = ? ";
        DataSet ds = DB.queryDataSet(AssistantDataServiceImpl.class.getName(), DBRoute.basedata, sql,
                new Object[]{typeId});
        try {
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String fnumber = row.getString("fnumber");
                if (StringUtils.isNotEmpty(fnumber)) {
                    return fnumber;
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return DEFAULT_MAIN_VIEW_ID;
    }

    /**
     * Returns a new HashSet because callers call retainAll on it. A missing category gives an
     * empty set, so every later intersection is empty too.
     */
    private Set<Long> getVisibleOrgIds(Long typeId, String viewId) {
        QFilter[] qFilters = {new QFilter("id", "=", typeId)};
        DynamicObject group = QueryServiceHelper.queryOne(ENTITY_ASSISTANT_GROUP,
                "createorg.id", qFilters);
        if (Objects.nonNull(group)) {
            long createOrgId = group.getLong("createorg.id");
            List<Long> allOrgs = new ArrayList<>(Collections.singletonList(createOrgId));
            return new HashSet<>(OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, allOrgs, true));
        } else {
            return new HashSet<>(0);
        }
    }

    /**
     * The only caller passes two different orgs. The query must return exactly one structure row
     * for each org in the view; otherwise the org counts as not visible.
     */
    private boolean isGroupVisibleToOrg(Long orgId, Long groupOrgId, String ctrlviewNumber) {
        //判断组织在类别控制视图下是否为类别创建组织的下级
        QFilter[] orgQfilter = new QFilter[2];
        orgQfilter[0] = new QFilter("org", "in", new Long[]{orgId, groupOrgId});
        orgQfilter[1] = new QFilter("view.number", "=", ctrlviewNumber);
        DynamicObjectCollection orgDys = QueryServiceHelper.query("bos_org_structure", "org,longnumber", orgQfilter);
        if (CollectionUtils.isEmpty(orgDys) || orgDys.size() != 2) {
            return false;
        }


        Map<Long, String> orgIdLongNumberMap = orgDys.stream().collect(Collectors.toMap(org -> org.getLong("org"), org -> org.getString("longnumber")));
        String supOrgLongNumber = orgIdLongNumberMap.get(groupOrgId);
        String subOrgLongNumber = orgIdLongNumberMap.get(orgId);
        if (StringUtils.isEmpty(supOrgLongNumber) || StringUtils.isEmpty(subOrgLongNumber)) {
            LOGGER.error("类别的创建组织长编码或当前组织的长编码不存在，组织数据有异常...");
            return false;
        }

        String longNumberSep = OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep();
        String prefix = supOrgLongNumber + longNumberSep;
        // Descent is tested on long numbers. With a separator of ".", creator "01" and org "01.03"
        // match, but "011" does not, because the separator must follow the prefix.
        return subOrgLongNumber.startsWith(prefix);
    }

}
