/*
 * Stand-in for the platform's kd.bos.entity.basedata.CancelAssignResult, written from its callers:
 * the outcome of cancelling one datum's assignment to some orgs.
 */
package kd.bos.entity.basedata;

import java.util.List;

public class CancelAssignResult {

    private boolean success;

    private Long dataId;

    private List<Long> orgIds;

    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
