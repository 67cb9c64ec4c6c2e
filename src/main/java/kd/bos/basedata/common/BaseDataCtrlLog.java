/*
 * Mutable holder for one base-data control log entry. It carries the application number, business
 * object, operation name and description, and creating org, plus an optional key, display name,
 * multilingual name and description with arguments, and a search keyword. BDCtrlLogServiceHelper
 * reads these through the getters and copies them into platform operation-log records.
 */
package kd.bos.basedata.common;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class BaseDataCtrlLog {

    /***
     * app应用编码
     */
    private String appNumber;

    /***
     * 业务实体ID
     */
    private String bizObjID;

    /***
     * 操作名称
     */
    private String opName;

    /***
     *操作描述
     */
    private String opDescription;

    /***
     *操作KEY
     */
    private String opKey;

    /***
     *显示名称
     */
    private String opShowName;

    /**
     * 操作名称(多语言)
     */
    private MultiLangEnumBridge opNameBridge;

    /***
     * 创建组织ID
     */
    private Long orgId;

    /**
     * Arguments passed together with multiLangDesc to setOpDesc when the batch log is built; they
     * are read only when multiLangDesc is not null.
     */
    private String[] args;

    /***
     *操作描述(需要翻译)
     */
    private MultiLangEnumBridge multiLangDesc;
    /**
     * 搜索关键字
     */
    private String keyWord;

    /**
     * Only the five core fields are set here. opKey, opShowName, opNameBridge, multiLangDesc, args
     * and keyWord stay null until their setters are called, and BDCtrlLogServiceHelper treats a
     * null there as not supplied.
     */
    public BaseDataCtrlLog(String appNumber, String bizObjID, String opName, Long orgId, String opDescription) {
        this.appNumber = appNumber;
        this.bizObjID = bizObjID;
        this.opName = opName;
        this.opDescription = opDescription;
        this.orgId = orgId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOpShowName() {
        return opShowName;
    }

    public void setOpShowName(String opShowName) {
        this.opShowName = opShowName;
    }

    /**
     * opKey has an effect only when it is paired with opShowName or, if that is null, with
     * opNameBridge. Without a partner, the plain opName is logged instead.
     */
    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public MultiLangEnumBridge getMultiLangDesc() {
        return multiLangDesc;
    }

    public void setMultiLangDesc(MultiLangEnumBridge multiLangDesc) {
        this.multiLangDesc = multiLangDesc;
    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public MultiLangEnumBridge getOpNameBridge() {
        return opNameBridge;
    }

    public void setOpNameBridge(MultiLangEnumBridge opNameBridge) {
        this.opNameBridge = opNameBridge;
    }
}
