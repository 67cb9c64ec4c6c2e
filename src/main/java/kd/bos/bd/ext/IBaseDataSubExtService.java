package kd.bos.bd.ext;

import java.util.Map;
import java.util.Set;

import kd.bos.bd.ext.pojo.ExtActionInfo;

/**
 * 基础资料扩展服务：类名配置在管控设置（t_bd_ctrlsetting.fextservice）
 */
public interface IBaseDataSubExtService {

    /**
     * 取消分配之前
     * @param entity     实体编码
     * @param cancelData 待取消分配的数据及组织
     * @return 是否执行，以及不可取消的数据 → 组织 → 原因
     */
    ExtActionInfo beforeUnAssign(String entity, Map<Long, Set<Long>> cancelData);
}
