/*
 * Stand-in for the platform's kd.bos.entity.basedata.AssignQueryResponse, written from its callers:
 * the answer of an assignment query, successful until set otherwise.
 */
package kd.bos.entity.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignQueryResponse {

    private final Map<Long, List<Long>> data = new HashMap<>(16);

    private boolean success = true;

    private String errorMsg;

    private Map<Long, String> errorMsgInfo;

    public Map<Long, List<Long>> getData() {
        return data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<Long, String> getErrorMsgInfo() {
        return errorMsgInfo;
    }

    public void setErrorMsgInfo(Map<Long, String> errorMsgInfo) {
        this.errorMsgInfo = errorMsgInfo;
    }
}
