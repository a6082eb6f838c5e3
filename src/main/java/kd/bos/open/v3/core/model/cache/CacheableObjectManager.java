/*
 * Keeps a process-local cache of objects built by registered factories from entity data. Lookups
 * by id, number or filter first check the cache, then load ids, reuse an entry already cached
 * under the id when there is one, and otherwise build through the factory. Misses are stored as
 * the NULL sentinel, so repeating a lookup for an absent record does not go back to the database.
 * A factory must be registered for a class before any lookup on it; clearCache drops every entry
 * and the current account's routes, which are rebuilt on the next lookup,
 * but keeps the factories.
 */
package kd.bos.open.v3.core.model.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.core.engine.RouteRegistry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CacheableObjectManager {
	public static <T> T get(Class<T> target, Long id) {
		return get(target, "id", id);
	}

	public static <T> T getByNumber(Class<T> target, String number) {
		return get(target, "number", number);
	}

	/**
	 * Throws when the filter matches more than one record, because it resolves the id through
	 * find.
	 */
	public static <T> T getByFilter(Class<T> target, QFilter filter) {
		String key = generateCacheKey(filter, target);
		T obj = (T) cache.get(key);
		if (obj == null) {
			CacheableObjectFactory<T> factory = getFactory(target);
			Object id = find(factory.entityType(), filter);
			obj = (id == null) ? null : regetFromCacheOrCreate(target, id, factory);
			putInCache(obj, filter, target);
		}
		// A cached NULL sentinel means "looked up and not found", so it turns back into null here.
		return (obj == NULL) ? null : obj;
	}

	/**
	 * The "L:" prefix keeps list results apart from single-object entries for the same filter. An
	 * empty match caches an empty list, so empty results are remembered too.
	 */
	public static <T> List<T> getAllByFilter(Class<T> target, QFilter filter) {
		String key = "L:" + generateCacheKey(filter, target);
		List<T> obj = (List<T>) cache.get(key);
		if (obj == null) {
			CacheableObjectFactory<T> factory = getFactory(target);
			DynamicObject[] list = BusinessDataServiceHelper.load(factory.entityType(), "id", new QFilter[] { filter });
			obj = new ArrayList<>(list.length);
			for (DynamicObject o : list) {
				// Each element may reuse an id-keyed entry, but the elements are not stored under
				// their own id keys.
				obj.add(regetFromCacheOrCreate(target, o.get("id"), factory));
			}
			cache.put(key, obj);
		}
		return obj;
	}

	/**
	 * Unlike getByFilter, several matches are allowed and the first row loaded is used. The result
	 * is kept under a separate "ONE:" key.
	 */
	public static <T> T getOneByFilter(Class<T> target, QFilter filter) {
		String key = "ONE:" + generateCacheKey(filter, target);
		T obj = (T) cache.get(key);
		if (obj == null) {
			CacheableObjectFactory<T> factory = getFactory(target);
			DynamicObject[] list = BusinessDataServiceHelper.load(factory.entityType(), "id", new QFilter[] { filter });
			if (list.length > 0) {
				obj = regetFromCacheOrCreate(target, list[0].get("id"), factory);
			}
			putInCache(key, obj);
		}
		return (obj == NULL) ? null : obj;
	}

	/**
	 * Behaves like getOneByFilter, but its key has no prefix, so it shares the cache entry that
	 * getByFilter uses for the same filter and class.
	 */
	public static <T> T findOne(Class<T> target, QFilter filter) {
		String key = generateCacheKey(filter, target);
		T obj = (T) cache.get(key);
		if (obj == null) {
			CacheableObjectFactory<T> factory = getFactory(target);
			DynamicObject[] list = BusinessDataServiceHelper.load(factory.entityType(), "id", new QFilter[] { filter });
			if (list.length > 0) {
				obj = regetFromCacheOrCreate(target, list[0].get("id"), factory);
			}
			putInCache(obj, filter, target);
		}
		return (obj == NULL) ? null : obj;
	}

	/**
	 * Also returns true when a miss was recorded, because a miss stores the NULL sentinel under
	 * the key.
	 */
	public static <T> boolean cacheContains(Class<T> target, Long id) {
		String key = generateCacheKey(id, target);
		return cache.contains(key);
	}

	/**
	 * An id lookup is keyed by the value alone, as regetFromCacheOrCreate reads it; any other field
	 * adds its name, so a number never shares an id's entry.
	 */
	private static <T> T get(Class<T> target, String field, Object value) {
		String key = generateCacheKey("id".equals(field) ? value : field + "=" + value, target);
		T obj = (T) cache.get(key);
		if (obj == null) {
			obj = createObject(target, field, value);
			putInCache(key, obj);
		}
		return (obj == NULL) ? null : obj;
	}

	/**
	 * An id lookup loads the record directly; other fields first resolve a unique id and then
	 * reuse or build the id's object.
	 */
	private static <T> T createObject(Class<T> target, String field, Object value) {
		CacheableObjectFactory<T> factory = getFactory(target);
		if ("id".equals(field)) {
			return createById(factory, value);
		} else {
			Object id = find(factory.entityType(), field, value);
			return (id == null) ? null : regetFromCacheOrCreate(target, id, factory);
		}
	}

	/**
	 * A factory selector limits which properties are loaded; null loads the default set.
	 */
	private static <T> T createById(CacheableObjectFactory<T> factory, Object id) {
		String selector = factory.getDynamicObjectSelector();
		DynamicObject cfg;
		if (selector == null) {
			cfg = BusinessDataServiceHelper.loadSingle(id, factory.entityType());
		} else {
			cfg = BusinessDataServiceHelper.loadSingle(id, factory.entityType(), selector);
		}
		return factory.create(cfg);
	}

	private static <T> T regetFromCacheOrCreate(Class<T> target, Object id, CacheableObjectFactory<T> factory) {
		String key = generateCacheKey(id, target);
		T obj = (T) cache.get(key);
		return (obj != null) ? obj : createById(factory, id);
	}

	/**
	 * Fails with IllegalArgumentException when no factory has been registered for the class.
	 */
	private static <T> CacheableObjectFactory<T> getFactory(Class<T> target) {
		CacheableObjectFactory<T> factory = factories.get(target);
		if (factory == null) {
			throw new IllegalArgumentException(String.format(
					ResManager.loadKDString("目标对象（%s）的工厂对象未注册。",
							"CacheableObjectManager_6", "isc-iscb-platform-core"),
					target.getName()));
		} else {
			return factory;
		}
	}

	private static Object find(String entity, String field, Object value) {
		QFilter filter = new QFilter(field, "=", value);
		return find(entity, filter);
	}

	/**
	 * Zero matches give null and one match gives its id. More than one throws
	 * IllegalArgumentException, naming the filter and entity.
	 */
	private static Object find(String entity, QFilter filter) {
		DynamicObject[] list = BusinessDataServiceHelper.load(entity, "id", new QFilter[] { filter });
		switch (list.length) {
		case 0:
			return null;
		case 1:
			return list[0].get("id");
		default:
			throw new IllegalArgumentException(String.format(
					ResManager.loadKDString("通过条件（%1$s）获取到多个类型为（%2$s）的动态对象！", "CacheableObjectManager_7",
							"isc-iscb-platform-core"),
					filter, entity));
		}
	}

	private static void putInCache(Object obj, Object value, Class<?> target) {
		String key = generateCacheKey(value, target);
		putInCache(key, obj);
	}

	/**
	 * A null result is stored as the sentinel, because a null from cache.get already means "not
	 * cached" to every caller.
	 */
	private static void putInCache(String key, Object obj) {
		if (obj != null)
			cache.put(key, obj);
		else {
			cache.put(key, NULL);
		}
	}

	private static String generateCacheKey(Object value, Class<?> target) {
		// Keys combine the value, the class's identity hash and the account id, so tenants never
		// share entries. For example, id 42, class hash 7 and account a1 give "42:7@a1".
		return value + ":" + System.identityHashCode(target) + "@" + RequestContext.get().getAccountId();
	}

	public static void clearCache() {
		cache.clear();
		RouteRegistry.clearHandlers();
	}

	public static <T> void registerFactory(CacheableObjectFactory<T> factory) {
		Class<T> target = factory.target();
		// computeIfAbsent returns the factory already stored. Registering the same instance again
		// is accepted, but a different instance for the same class throws.
		if (factories.computeIfAbsent(target, k -> factory) != factory) {
			throw new IllegalArgumentException(String.format(
					ResManager.loadKDString("目标对象（%s）的工厂对象已注册。", "CacheableObjectManager_8",
							"isc-iscb-platform-core"),
					target.getName()));
		}
	}

	/**
	 * Clears only factory registrations; cached objects stay until clearCache.
	 */
	private static void innerClear() {
		factories.clear();
	}

	private static final Map<Class, CacheableObjectFactory> factories = new ConcurrentHashMap<>();
	private static final LocalMemoryCache cache;
	private static final Object NULL;

	static {
		// Timeout and memory limit are passed straight to the shared local cache named by region
		// "OPENV3" and type "rest".
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(360000);
		info.setMaxMemSize(8192);
		CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
		cache = commonCacheFactory.$getOrCreateLocalMemoryCache("OPENV3", "rest", info);
		// An anonymous object has a unique identity, so the == checks against NULL can never match
		// a real cached value.
		NULL = new Object() {
		};
	}
}
