/*
 * Stand-in for the platform's kd.bos.org.model.OrgTreeParam, written from its callers: which org tree
 * to build.
 */
package kd.bos.org.model;

import java.util.List;

public class OrgTreeParam {

    private OrgTreeBuildType treeBuildType;

    private long orgViewId;

    private List<Long> orgRangeList;

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }
}
