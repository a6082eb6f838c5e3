/*
 * Stand-in for the host platform: the request context of the current thread (account, tenant,
 * user, language, trace id, caller's IP and third-party app). get() returns the context set on
 * this thread by RequestContextCreator.restoreForMQ, or null when none is set.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId;
    private String tenantId;
    private String tenantCode;
    private String userId;
    private String userName;
    private String userType;
    private String userOpenId;
    private String uid;
    private long orgId;
    private String client;
    private String userAgent;
    private String loginIP;
    private String traceId;
    private String api3rdAppId;
    private Lang lang;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Makes an empty context; with setCurrent true it also becomes this thread's current context.
     */
    public static RequestContext create(boolean setCurrent) {
        RequestContext rc = new RequestContext();
        if (setCurrent) {
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Sets (or, with null, clears) this thread's current context. */
    static void setCurrent(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The user id as a number; 0 when no user is set. */
    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId.trim());
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /** The id of the third-party app the caller signed in through; null for other callers. */
    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
