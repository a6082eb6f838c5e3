/*
 * Builds and inspects request contexts for API calls made outside a user session. The two-argument
 * createRequestContext fills in user id "1" named administrator and delegates to the four-argument
 * form. That form sets a fresh trace id, the account, the tenant (also used as tenant code),
 * client "api" and the default language. The other helpers read the current context, generate ids
 * and switch to a proxy user's context.
 */
package kd.bos.open.v3.core.util;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.id.IDService;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.lang.Lang;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.trace.util.TraceIdUtil;

public class ContextUtil {

    public static RequestContext createRequestContext(String account, String tenant) {
        String userId = "1";
        String userName = "administrator";
        return createRequestContext(account, tenant, userId, userName);
    }

    public static RequestContext createRequestContext(String account, String tenant, String userId, String userName) {
        RequestContext rc = RequestContext.create(false);
        String traceId = TraceIdUtil.createTraceIdString();
        rc.setTraceId(traceId);
        rc.setAccountId(account);
        rc.setTenantId(tenant);
        rc.setTenantCode(tenant);
        rc.setClient("api");
        rc.setUserId(userId);
        rc.setUserName(userName);
        rc.setLang(Lang.defaultLang());
        return rc;
    }

    /**
     * True only when both the account and the tenant of the current context equal the arguments.
     */
    public static boolean isCurrentContext(String account, String tenant) {
        RequestContext ctx = RequestContext.get();
        return ctx.getAccountId().equals(account) && ctx.getTenantId().equals(tenant);
    }

    public static long newId() {
        return IDService.get().genLongId();
    }

    /**
     * With no current context, a null tenant id is passed to the property lookup.
     */
    public static String getTenantProperty(String key) {
        RequestContext ctx = RequestContext.get();
        String tenantId = ctx == null ? null : ctx.getTenantId();
        return SystemPropertyUtils.getProptyByTenant(key, tenantId);
    }


    /**
     * Returns null and leaves the current context alone when proxy_user is empty. Otherwise it
     * builds a context through ProxyUserUtil and applies it with restoreForMQ before returning it.
     */
    public static RequestContext restoreAndGetContext(RequestContext current, String proxy_user) {
        RequestContext new_rc = null;
        if (!StringUtil.isEmpty(proxy_user)) {
            new_rc = ProxyUserUtil.createRequestContext(current, proxy_user);
            RequestContextCreator.restoreForMQ(new_rc);
        }
        return new_rc;
    }

}
