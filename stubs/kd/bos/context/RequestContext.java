// Stand-in for the host platform: who calls and in which org and language; settable by the caller.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext();

    private String userId = "1";
    private long orgId = 1L;
    private String userName = "administrator";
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

    public long getCurrUserId() {
        return Long.parseLong(userId);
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
