/*
 * Reads per-entity control settings from t_bd_ctrlsetting and derives flags, the control view, the
 * master-id property name and a configured plugin from them. It also builds the filter restricting
 * an entity to data an organization may use, caching the id list in BaseDataCtrlCache. Each
 * settings accessor runs its own query.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 受控基础资料服务：管控设置（t_bd_ctrlsetting）与基础资料过滤条件
 */
public class BaseDataServiceHelper {

    private static final String DEFAULT_MASTER_ID_PROP = "masterid";

    private BaseDataServiceHelper() {
    }

    /**
     * 实体管控设置的一个字段
     * @param entity 实体编码
     * @param field  t_bd_ctrlsetting 的字段，如 fnewmodel
     * @return 字段值，实体不是受控基础资料时为null
     */
    public static String getCtrlSetting(String entity, String field) {
        // All columns are selected so any field can be read from the row; if several rows match,
        // only the first is used.
        String sql = "select * from t_bd_ctrlsetting where fentity = ?";
        try (DataSet ds = DB.queryDataSet(BaseDataServiceHelper.class.getName(), DBRoute.basedata, sql, new Object[]{entity})) {
            Iterator<Row> rows = ds.iterator();
            // No row gives null, which checkBaseDataCtrl and getCtrlview treat as not controlled
            // and no view.
            return rows.hasNext() ? rows.next().getString(field) : null;
        }
    }

    /**
     * @return 实体管控设置的开关字段是否为'1'
     */
    public static boolean isCtrlSettingOn(String entity, String field) {
        // Only the exact text "1" counts as on; null, blank or any other value is off.
        return "1".equals(getCtrlSetting(entity, field));
    }

    /**
     * 是否受控基础资料（有管控设置）
     */
    public static boolean checkBaseDataCtrl(String entity) {
        return null != getCtrlSetting(entity, "fentity");
    }

    /**
     * @return 实体的控制视图（id, number），没有时为null
     */
    public static DynamicObject getCtrlview(String entity) {
        // The view id is stored as text and parsed to Long, so a non-numeric value throws
        // NumberFormatException.
        String viewId = getCtrlSetting(entity, "fctrlviewid");
        if (null == viewId) {
            return null;
        }
        return QueryServiceHelper.queryOne("bos_org_viewschema", "id,number",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(viewId))});
    }

    public static String getMasterIdPropName(String entity) {
        String masterIdProp = getCtrlSetting(entity, "fmasteridprop");
        return StringUtils.isBlank(masterIdProp) ? DEFAULT_MASTER_ID_PROP : masterIdProp;
    }

    /**
     * 是否系统预置的基础资料（非自定义实体）
     */
    public static boolean isNoneCustomEntity(String entity) {
        return isCtrlSettingOn(entity, "fsystem");
    }

    /**
     * @return 实体配置的管控插件，未配置时为null
     */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        String className = getCtrlSetting(entity, "fctrlplugin");
        // A configured class that cannot be created throws IllegalStateException from newInstance.
        return StringUtils.isBlank(className) ? null : BaseDataBusinessServiceUtils.newInstance(className, IBaseDataCtrlPlugin.class);
    }

    /**
     * 基础资料过滤条件：组织可使用的数据（使用范围表），按实体和组织缓存
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        // A cached list is reused without re-querying until the assign or delete services evict
        // this organization.
        List<Long> dataIds = BaseDataCtrlCache.getBaseDataFilter(entity, orgId);
        if (null == dataIds) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
            String sql = "select fdataid from " + dt.getAlias() + "_U where fuseorgid = ?";
            // An organization with no usage rows caches an empty list, so the filter matches
            // nothing and later calls skip the query.
            dataIds = new ArrayList<>(16);
            try (DataSet ds = DB.queryDataSet(BaseDataServiceHelper.class.getName(), DBRoute.of(dt.getDBRouteKey()), sql, new Object[]{orgId})) {
                for (Row row : ds) {
                    dataIds.add(row.getLong("fdataid"));
                }
            }
            BaseDataCtrlCache.putBaseDataFilter(entity, orgId, dataIds);
        }
        return new QFilter("id", "in", dataIds);
    }

    /**
     * 查询组织可使用的基础资料
     */
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String fields) {
        // Both filters are applied, so the caller's filter only narrows within the data the
        // organization may use.
        return QueryServiceHelper.query(entity, fields, new QFilter[]{filter, getBaseDataFilter(entity, orgId)});
    }
}
