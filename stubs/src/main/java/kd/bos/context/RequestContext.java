/*
 * Stand-in for the platform's kd.bos.context.RequestContext, written from its callers: one context
 * for the whole process (so the thread pool's threads see it too), set by the start class and tests.
 */
package kd.bos.context;

public class RequestContext {

    /**
     * The languages a request can carry.
     */
    public enum Lang {
        zh_CN, en_US
    }

    private static final RequestContext CONTEXT = new RequestContext();

    private volatile long currUserId;

    private volatile long orgId;

    private final Lang lang = Lang.zh_CN;

    private final String client = "host";

    private final String loginIP = "127.0.0.1";

    private final String accountId = "bos";

    private final String tenantId = "bos";

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
