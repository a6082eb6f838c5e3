/*
 * Builds one cacheable type from a loaded entity object; a null selector means load the whole
 * object.
 */
package kd.bos.open.v3.core.model.cache;

import kd.bos.dataentity.entity.DynamicObject;

public interface CacheableObjectFactory<T> {
	String entityType();
	T create(DynamicObject cfg);
	Class<T> target();
	default String getDynamicObjectSelector(){
		return null;
	}
}
