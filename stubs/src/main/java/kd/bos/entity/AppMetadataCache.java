/*
 * Stand-in for the platform's kd.bos.entity.AppMetadataCache, written from its callers: an app's
 * information from t_meta_bizapp.
 */
package kd.bos.entity;

import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class AppMetadataCache {

    /**
     * What is known of an app.
     */
    public static class AppInfo {

        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        if (null == appId) {
            throw new IllegalArgumentException("no app " + appNumber);
        }
        return new AppInfo(appId);
    }
}
