/*
 * Builds a RequestContext that acts as a proxy user while keeping the caller's account, tenant,
 * trace id, tenant code and user agent. The proxy user is looked up in bos_user by id, number,
 * phone or username and reduced to a small map by loadUserInfo. That map is cached per account,
 * tenant and identifier, so repeat requests skip the query. Lookups that find no user throw, so
 * misses are never cached.
 */
package kd.bos.open.v3.core.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.data.LocalCache;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Triple;
import kd.bos.lang.Lang;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProxyUserUtil {

    /**
     * Keyed by account, tenant and the raw proxy identifier, so the same user reached through a
     * number and through a username occupies two entries; created with 1000 as its size argument.
     */
    private static final LocalCache<Triple<String, String, String>, Map<String, Object>> USER_CACHE = new LocalCache(1000);
    /**
     * Must contain every field that loadUserInfo reads, including the entry fields ispartjob and
     * dpt_id.
     */
    public static final String SELECTED_FIELDS = "id,name,number,username,usertype,phone,useropenid,entryentity.ispartjob,entryentity.dpt_id";
    public static final String USER_TYPE = "usertype";
    public static final String USER_OPENID = "useropenid";
    public static final String NAME = "name";
    public static final String IS_PART_JOB = "ispartjob";
    public static final String DPT_ID = "dpt_id";
    public static final String ENTRYENTITY = "entryentity";

    public static RequestContext createRequestContext(RequestContext ctx, String proxy_user) {
        return createRequestContext(ctx, proxy_user, ctx.getLang());
    }

    public static RequestContext createRequestContext(RequestContext ctx, String proxy_user, Lang lang) {
        String accountId = ctx.getAccountId();
        String tenantId = ctx.getTenantId();
        Triple<String, String, String> key = new Triple(accountId, tenantId, proxy_user);
        Map<String, Object> user = USER_CACHE.get(key);
        if (user == null) {
            // On a miss the user is loaded and stored; get throws for unknown users, so only
            // successful lookups reach the cache.
            user = get(proxy_user);
            USER_CACHE.put(key, user);
        }
        return createRequestContext(ctx, user, lang);
    }

    public static RequestContext createRequestContext(Map<String, Object> user) {
        RequestContext current = RequestContext.get();
        return createRequestContext(current, user, current.getLang());
    }

    public static RequestContext createRequestContext(RequestContext current, Map<String, Object> user, Lang lang) {
        String accountId = current.getAccountId();
        String tenantId = current.getTenantId();
        // The uid is set from the same id string, and the org id is set only when the map carries
        // dpt_id.
        String userId = D.s(user.get("id"));
        RequestContext rc = ContextUtil.createRequestContext(accountId, tenantId, userId, D.s(user.get("name")));
        rc.setTraceId(current.getTraceId());
        rc.setTenantCode(current.getTenantCode());
        rc.setUserAgent(current.getUserAgent());
        rc.setUserType(D.s(user.get(USER_TYPE)));
        rc.setUserOpenId(D.s(user.get(USER_OPENID)));
        rc.setUid(String.valueOf(userId));
        rc.setLang(lang);
        Object dpt_id = user.get(DPT_ID);
        if (dpt_id != null) {
            rc.setOrgId(D.l(dpt_id));
        }
        return rc;
    }

    public static Map<String, Object> loadUserInfo(DynamicObject info) {
        Map<String, Object> user = new HashMap<>();
        user.put("id", info.getPkValue());
        user.put(NAME, info.getString(NAME));
        user.put(USER_TYPE, info.getString(USER_TYPE));
        user.put(USER_OPENID, info.getString(USER_OPENID));
        // Only rows that are not part-time jobs supply the department. If several qualify, the
        // last one wins; if none do, dpt_id is absent and the org id stays unset.
        for (DynamicObject entry : info.getDynamicObjectCollection(ENTRYENTITY)) {
            if (!entry.getBoolean(IS_PART_JOB)) {
                user.put(DPT_ID, entry.getLong(DPT_ID));
            }
        }
        return user;
    }

    public static Map<String, Object> get(String proxy_user) {
        DynamicObject user;
        // A numeric-looking identifier such as "10086" matches id 10086, or number or phone
        // "10086", in one query. Any other identifier matches number or username and must be
        // unique.
        if (DataTypeEqualsUtil.isMatchType(proxy_user, "integer")) {
            user = getByInteger(proxy_user);
        } else {
            user = getByString(proxy_user);
        }
        // On the string path, zero or several matches already threw, so this null check matters
        // only for the numeric path.
        if (user != null) {
            return loadUserInfo(user);
        }
        throw new InvalidRequestException(String.format(
            ResManager.loadKDString("未找到代理用户%s!", "ProxyUserUtil_4", "bos-open-v3-core"),
            proxy_user));
    }

    private static DynamicObject getByInteger(String proxy_user) {
        QFilter filter = new QFilter("id", "=", D.l(proxy_user)).or(new QFilter("number", "=", proxy_user))
            .or(new QFilter("phone", "=", proxy_user));
        return BusinessDataServiceHelper.loadSingle("bos_user", SELECTED_FIELDS, new QFilter[] {filter});
    }

    private static DynamicObject getByString(String proxy_user) {
        QFilter filter = new QFilter("number", "=", proxy_user).or(new QFilter("username", "=", proxy_user));
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", SELECTED_FIELDS, new QFilter[] {filter});
        if (users.length == 1) {
            return users[0];
        } else if (users.length == 0) {
            throw new InvalidRequestException(String.format(
                ResManager.loadKDString("根据工号或用户名: %s,没有找到代理用户。", "ProxyUserUtil_5", "bos-open-v3-core"), proxy_user));
        } else {
            throw new InvalidRequestException(
                String.format(ResManager.loadKDString("根据工号或用户名: %s,找到多个代理用户。", "ProxyUserUtil_6", "bos-open-v3-core"),
                    proxy_user));
        }
    }

    public void clearCollection() {
        // Although this is an instance method, it clears the static cache shared by all callers,
        // so the next lookup for every key queries again.
        USER_CACHE.clear();
    }
}
