/*
 * Result of an extension service call: a flag saying whether processing goes on, plus a mutable
 * map, filled through getData(), of data id to organization id to refusal reason.
 */
package kd.bos.bd.ext.pojo;

import java.util.HashMap;
import java.util.Map;

/**
 * 扩展服务的处理结果
 */
public class ExtActionInfo {

    /**
     * 是否继续执行
     */
    private final boolean execute;

    /**
     * 不可执行的数据 → 组织 → 原因
     */
    private final Map<Long, Map<Long, String>> data = new HashMap<>(16);

    public ExtActionInfo(boolean execute) {
        this.execute = execute;
    }

    public boolean isExecute() {
        return execute;
    }

    public Map<Long, Map<Long, String>> getData() {
        return data;
    }
}
