/*
 * Stand-in for the platform's kd.bos.org.model.OrgTreeBuildType, written from its callers.
 */
package kd.bos.org.model;

public enum OrgTreeBuildType {

    /**
     * The tree holds the given orgs and all their parents up to the view's top.
     */
    FILL_HIDDEN_PARENT_ALL
}
