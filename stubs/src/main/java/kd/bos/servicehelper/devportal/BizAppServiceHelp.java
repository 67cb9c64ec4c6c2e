/*
 * Stand-in for the platform's kd.bos.servicehelper.devportal.BizAppServiceHelp, written from its
 * callers: apps are rows of t_meta_bizapp.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /**
     * @return the app's id, or null when no app has that number
     */
    public static String getAppIdByAppNumber(String appNumber) {
        return DB.query(DBRoute.base, "select fid from t_meta_bizapp where fnumber = ?", new Object[] {appNumber},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
