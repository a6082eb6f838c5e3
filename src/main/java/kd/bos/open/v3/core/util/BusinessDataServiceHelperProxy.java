/*
 * Loads single base data records for the API layer and chooses, per tenant, between the database
 * and the cache. When the tenant property openv3.basedata.loadfromdb equals "true" in any letter
 * case, loadSingleByFilter and loadSingle(pk, type) read from the database; any other value, or
 * none, uses the cache. The filter lookups return null when nothing matches and throw a
 * RestApiException listing the keys when several match. loadSingle(pk, entityName) instead turns a
 * deleted-record failure into a readable RestApiException.
 */
package kd.bos.open.v3.core.util;

import static kd.bos.open.v3.core.util.Consts.BOS_OPEN_V3_CORE;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.SystemPropertyUtils;

/**
 * 基础资料查询代理类
 */
public class BusinessDataServiceHelperProxy {

    /**
     * Tenant property key, read again on every call; only a case-insensitive "true" selects the
     * database path.
     */
    public static final String LOAD_FROM_DB = "openv3.basedata.loadfromdb";

    /**
     * Callers must supply filters meant to identify at most one record; ambiguity is an error, not
     * a pick. No filter at all identifies no record.
     */
    public static DynamicObject loadSingleByFilter(DynamicObjectType type, QFilter[] filters) {
        if (filters.length == 0) {
            return null;
        }
        String tenantId = RequestContext.get().getTenantId();
        String loadFromDB = SystemPropertyUtils.getProptyByTenant(LOAD_FROM_DB, tenantId);

        if ("true".equalsIgnoreCase(loadFromDB)) {   // 从DB加载
            return loadSingleFromDB(type, filters);
        } else {   // 从缓存加载
            return loadSingleFromCache(type, filters);
        }
    }

    private static DynamicObject loadSingleFromDB(DynamicObjectType type, QFilter[] filters) {
        String entity = type.getName();
        // Only the count of returned keys matters: one key loads the full record, several raise an
        // error that lists them, and none yields null.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(type.getName(), filters, null, 10);
        if (pks.size() == 1) {
            return BusinessDataServiceHelper.loadSingle(pks.get(0), type);
        } else if (pks.size() > 1) {
            String filter = getFilter(filters);
            throw new RestApiException(String.format(ResManager.loadKDString("根据过滤条件%1$s，查询到实体[%2$s]有多条记录符合条件:%3$s", "BusinessDataServiceHelperProxy_0", BOS_OPEN_V3_CORE), filter, entity, StringUtil.join(pks, ",")), HttpStatusCode.INTERNAL_SERVER_ERROR);
        } else {
            return null;
        }
    }

    private static DynamicObject loadSingleFromCache(DynamicObjectType type, QFilter[] filters) {
        String entity = type.getName();
        // The cache variant lists the keys of the returned map in its ambiguity error.
        Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(type, filters);
        if (objects.size() == 1) {
            return objects.values().iterator().next();
        } else if (objects.size() > 1) {
            String filter = getFilter(filters);
            throw new RestApiException(String.format(ResManager.loadKDString("根据过滤条件%1$s，查询到实体[%2$s]有多条记录符合条件:%3$s", "BusinessDataServiceHelperProxy_1", BOS_OPEN_V3_CORE), filter, entity, StringUtil.join(objects.keySet(), ",")), HttpStatusCode.INTERNAL_SERVER_ERROR);
        } else {
            return null;
        }
    }

    /**
     * Filters are joined with ";" purely for error text.
     */
    private static String getFilter(QFilter[] filters) {
        return StringUtil.join(filters, ";");
    }

    /**
     * Unlike the filter variants, a cache miss here throws instead of returning null; the database
     * path returns whatever BusinessDataServiceHelper.loadSingle gives.
     */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        // The key is passed through D.l when the primary key property is a LongProp and through
        // D.s otherwise, so both loaders receive the same form.
        pk = type.getPrimaryKey() instanceof LongProp ? D.l(pk) : D.s(pk);
        String tenantId = RequestContext.get().getTenantId();
        String loadFromDB = SystemPropertyUtils.getProptyByTenant(LOAD_FROM_DB, tenantId);

        if ("true".equalsIgnoreCase(loadFromDB)) {   // 从DB加载
            return BusinessDataServiceHelper.loadSingle(pk, type);
        } else {   // 从缓存加载
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pk, type);
            if (obj == null) {
                throw new RestApiException(String.format(ResManager.loadKDString("目标系统中（%1$s）中不存在ID为（%2$s）的数据，请检查数据是否有误或数据已经被删除。", "BusinessDataServiceHelperProxy_2", BOS_OPEN_V3_CORE),
                        type.getName(),
                        pk), HttpStatusCode.INTERNAL_SERVER_ERROR);
            }
            return obj;
        }
    }

    /**
     * Always reads through BusinessDataServiceHelper regardless of the tenant property. It spots
     * deleted-record failures by a substring of the exception message, so it depends on that
     * wording, and rethrows every other exception unchanged.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        try {
            return BusinessDataServiceHelper.loadSingle(pk, entityName);
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("可能已经被删除")) {
                // Uses the entity's display name in the current locale rather than its key, and
                // keeps the original exception as the cause.
                String name = EntityMetadataCache.getDataEntityType(entityName).getDisplayName().getLocaleValue();
                throw new RestApiException(String.format(ResManager.loadKDString("目标系统中（%1$s）中不存在ID为（%2$s）的数据，请检查数据是否有误或数据已经被删除。", "BusinessDataServiceHelperProxy_3", BOS_OPEN_V3_CORE),
                        name,
                        pk), e, HttpStatusCode.INTERNAL_SERVER_ERROR);
            }
            throw e;
        }
    }

}
