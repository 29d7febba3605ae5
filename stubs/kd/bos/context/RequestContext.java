// Stand-in for the host platform: who calls and in which org and language; settable by the caller.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext();

    private String userId = "1";
    private long orgId = 1L;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
}
