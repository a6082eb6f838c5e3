/*
 * Links DataSchema to the cache manager, loading open_data_schema records and wrapping each one in
 * a DataSchema.
 */
package kd.bos.open.v3.core.model.cache;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSchemaFactory implements CacheableObjectFactory<DataSchema> {

	@Override
	public String entityType() {
		return DataSchemaConst.OPEN_DATA_SCHEMA;
	}

	@Override
	public DataSchema create(DynamicObject cfg) {
		return new DataSchema(cfg);
	}

	@Override
	public Class<DataSchema> target() {
		return DataSchema.class;
	}

}
