/*
 * Turns base-data control log entries into platform operation-log records and writes them in one
 * batch. saveLog wraps a single entry in a list for saveLogBatch. saveLogBatch reads user, client,
 * account, tenant and language once from the RequestContext, stamps every record with the same
 * time, copies each entry's fields, and hands the list to LogServiceHelper.addBatchLog. Exceptions
 * are logged, not thrown to the caller.
 */
package kd.bos.basedata.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;

public class BDCtrlLogServiceHelper {

    private static Log logger = LogFactory.getLog(BDCtrlLogServiceHelper.class);

    public static void saveLog(String appNumber, String bizObjID, String opName, Long orgId, String opDescription) {
        try {
            List<BaseDataCtrlLog> bdCtrlLogs = new ArrayList<>(1);
            BaseDataCtrlLog bdCtrlLog = new BaseDataCtrlLog(appNumber, bizObjID, opName, orgId, opDescription);
            bdCtrlLogs.add(bdCtrlLog);
            saveLogBatch(bdCtrlLogs);
        } catch (Exception e) {
            logger.error(" save logger error:", e);
        }

    }

    public static void saveLogBatch(List<BaseDataCtrlLog> bdCtrlLogs) {
        try {
            // A null or empty list returns before the request context is read.
            if (CollectionUtils.isEmpty(bdCtrlLogs)) {
                return;
            }
            List<AppLogInfo> appLogInfoList = new ArrayList<AppLogInfo>(bdCtrlLogs.size());
            OpLogAppInfo appLogInfo = null;
            // A missing RequestContext throws here and is caught below, so nothing is written.
            Long userId = RequestContext.get().getCurrUserId();
            Date opTime = new Date();
            String clientType = RequestContext.get().getClient();
            String clientIP = RequestContext.get().getLoginIP();
            String clientName = RequestContext.get().getClient();
            String accountId = RequestContext.get().getAccountId();
            String tenantId = RequestContext.get().getTenantId();
            String language = RequestContext.get().getLang().name();
            String appNumber;
            String bizObjID;
            String opName;
            String opDescription;
            Long orgId;
            for (BaseDataCtrlLog bdCtrlLog : bdCtrlLogs) {
                appNumber = bdCtrlLog.getAppNumber();
                bizObjID = bdCtrlLog.getBizObjID();
                opName = bdCtrlLog.getOpName();
                opDescription = bdCtrlLog.getOpDescription();
                orgId = bdCtrlLog.getOrgId();
                appLogInfo = new OpLogAppInfo();
                appLogInfo.setUserID(userId);
                appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber(appNumber));
                appLogInfo.setBizObjID(bizObjID);
                appLogInfo.setOrgID(orgId);

                appLogInfo.setOpTime(opTime);
                appLogInfo.setClientType(clientType);
                appLogInfo.setClientIP(clientIP);
                appLogInfo.setClientName(clientName);
                appLogInfo.setOpName(opName);
                // Only descriptions longer than 258 characters are cut. A 300-character text
                // becomes its first 256 characters plus "...", 259 characters in all, while a text
                // of 257 or 258 characters is kept whole.
                if (StringUtils.isNotBlank(opDescription) && opDescription.length() > 258) {
                    opDescription = opDescription.substring(0, 256) + "...";
                }
                appLogInfo.setOpDescription(opDescription);
                appLogInfo.setAccountId(accountId);
                appLogInfo.setTenantId(tenantId);
                appLogInfo.setLanguage(language);

                // The plain opName set above is replaced only when opKey is present. opShowName
                // takes precedence, and opNameBridge is used when opShowName is null.
                if (null != bdCtrlLog.getOpKey()
                        && (null != bdCtrlLog.getOpShowName())) {

                    appLogInfo.setOpName(bdCtrlLog.getOpKey(),
                            bdCtrlLog.getOpShowName());
                } else {
                    if (null != bdCtrlLog.getOpKey()
                            && (null != bdCtrlLog.getOpNameBridge())) {

                        appLogInfo.setOpName(bdCtrlLog.getOpKey(),
                                bdCtrlLog.getOpNameBridge());
                    }
                }
                if (null != bdCtrlLog.getMultiLangDesc()) {
                    appLogInfo.setOpDesc(bdCtrlLog.getMultiLangDesc(),
                            bdCtrlLog.getArgs());
                }
                appLogInfo.setKeyWord(bdCtrlLog.getKeyWord());

                appLogInfoList.add(appLogInfo);
            }
            // All records are written in one call after the loop, so an exception while any entry
            // is being built means none of the batch is saved.
            LogServiceHelper.addBatchLog(appLogInfoList);

        } catch (Exception e) {
            logger.error(e);
        }
    }
}
