/*
 * Stand-in for the platform's kd.bos.log.api.AppLogInfo, written from its callers: one entry of the
 * operation log.
 */
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

    private Long userID;

    private String bizAppID;

    private String bizObjID;

    private Long orgID;

    private Date opTime;

    private String clientType;

    private String clientIP;

    private String clientName;

    private String opName;

    private String opDescription;

    private String accountId;

    private String tenantId;

    private String language;

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public Long getOrgID() {
        return orgID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
