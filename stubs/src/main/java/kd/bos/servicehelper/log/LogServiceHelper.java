/*
 * Stand-in for the platform's kd.bos.servicehelper.log.LogServiceHelper, written from its callers:
 * operation log entries are stored in t_log_app.
 */
package kd.bos.servicehelper.log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;

public class LogServiceHelper {

    private LogServiceHelper() {
    }

    public static void addBatchLog(List<AppLogInfo> logs) {
        String sql = "insert into t_log_app (fuserid, fbizappid, fbizobjid, forgid, fopname, fopdesc, fkeyword, foptime)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?)";
        List<Object[]> params = new ArrayList<>(logs.size());
        for (AppLogInfo log : logs) {
            String keyWord = log instanceof OpLogAppInfo ? ((OpLogAppInfo) log).getKeyWord() : null;
            params.add(new Object[] {log.getUserID(), log.getBizAppID(), log.getBizObjID(), log.getOrgID(), log.getOpName(),
                log.getOpDescription(), keyWord, new Timestamp(log.getOpTime().getTime())});
        }
        DB.executeBatch(DBRoute.base, sql, params);
    }
}
