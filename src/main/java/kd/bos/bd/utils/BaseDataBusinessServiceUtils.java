/*
 * Resolves per-entity extension classes named in the control settings and creates them by
 * reflection through a no-argument constructor; it also reads the version flag.
 */
package kd.bos.bd.utils;

import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料业务服务工具
 */
public class BaseDataBusinessServiceUtils {

    private BaseDataBusinessServiceUtils() {
    }

    /**
     * @return 实体配置的扩展服务（t_bd_ctrlsetting.fextservice），未配置时为全部放行的扩展
     */
    public static IBaseDataSubExtService getBaseDataSubExtService(String entity) {
        String className = BaseDataServiceHelper.getCtrlSetting(entity, "fextservice");
        if (StringUtils.isBlank(className)) {
            // With no class configured, a lambda is returned whose result always lets processing
            // continue and lists no refused data.
            return (entityId, cancelData) -> new ExtActionInfo(true);
        }
        return newInstance(className, IBaseDataSubExtService.class);
    }

    /**
     * 是否启用版本化
     */
    public static boolean isEnableVersion(String entity) {
        return BaseDataServiceHelper.isCtrlSettingOn(entity, "fversion");
    }

    /**
     * 按配置的类名创建扩展实例
     */
    public static <T> T newInstance(String className, Class<T> type) {
        try {
            // The name is trimmed before loading; any reflective failure, such as a missing class
            // or constructor, becomes IllegalStateException, and an instance of the wrong type
            // fails with ClassCastException.
            return type.cast(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
