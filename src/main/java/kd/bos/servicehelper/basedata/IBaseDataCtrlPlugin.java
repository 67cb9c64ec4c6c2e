package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 基础资料管控插件：由业务应用实现，类名配置在管控设置（t_bd_ctrlsetting.fctrlplugin）
 */
public interface IBaseDataCtrlPlugin {

    /**
     * 取消分配之后
     * @param entity     实体编码
     * @param cancelData 已取消分配的数据及组织
     */
    void afterUnAssign(String entity, Map<Long, Set<Long>> cancelData);

    /**
     * 取消分配校验（明细）
     * @param unAssignDataList 待取消分配的 {dataId, orgId}
     * @return 不可取消的 {dataId, orgId, 原因}
     */
    List<Object[]> unAssignCheckWitchDetail(List<Long[]> unAssignDataList);

    /**
     * 取消分配校验
     * @param unAssignDataList 待取消分配的 {dataId, orgId}
     * @return 不可取消的 {dataId, orgId}
     */
    List<Long[]> unAssignCheck(List<Long[]> unAssignDataList);
}
