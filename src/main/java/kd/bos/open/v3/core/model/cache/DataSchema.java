/*
 * Turns a loaded open_data_schema record into a Schema tree. The root schema is built from the
 * record's type, number and name. When the root is an object schema, each field_model row adds one
 * child schema with its type, name, description, array and required flags, default, example and
 * extra config. Instances are cached through CacheableObjectManager, and get and getByNumber throw
 * ResourceNotFoundException instead of returning null.
 */
package kd.bos.open.v3.core.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.ResourceNotFoundException;
import kd.bos.open.v3.core.model.schema.ObjectSchema;
import kd.bos.open.v3.core.model.schema.Schema;
import kd.bos.open.v3.core.model.schema.SchemaBuilder;
import kd.bos.open.v3.core.model.schema.SchemaType;

public class DataSchema implements DataSchemaConst {
	private DynamicObject cfg;
	private String number;
	private String name;
	private String description;
	private String type;
	private Schema schema;

	public DataSchema(DynamicObject cfg) {
		this.cfg = cfg;
		this.number = cfg.getString(NUMBER);
		this.name = cfg.getString(NAME);
		this.description = cfg.getString(DESCRIPTION);
		this.type = cfg.getString(TYPE);
		// The root builder takes number and name, while child builders take field name and
		// description in those positions.
		this.schema = SchemaType.get(type).builder(number, name).build();
		// Only object schemas take children; for other types the field_model rows are ignored.
		if (schema instanceof ObjectSchema) {
			addChildren(cfg, (ObjectSchema) schema);
		}
	}

	/**
	 * A missing id is cached as a miss, so later calls throw again without reloading.
	 */
	public static DataSchema get(long id) {
		DataSchema dataSchema = CacheableObjectManager.get(DataSchema.class, id);
		if (dataSchema != null) return dataSchema;
		String tips = String.format(ResManager.loadKDString("没有找到id为【%s】的数据模型。",
				"DataSchema_0", "bos-open-v3-core"), id);
		throw new ResourceNotFoundException(tips);
	}

	public static DataSchema getByNumber(String number) {
		DataSchema dataSchema = CacheableObjectManager.getByNumber(DataSchema.class, number);
		if (dataSchema != null) return dataSchema;
		String tips = String.format(ResManager.loadKDString("没有找到number为【%s】的数据模型。",
				"DataSchema_1", "bos-open-v3-core"), number);
		throw new ResourceNotFoundException(tips);
	}

	/**
	 * Children are added in the order of the field_model rows.
	 */
	private void addChildren(DynamicObject cfg, ObjectSchema objectSchema) {
		DynamicObjectCollection collection = cfg.getDynamicObjectCollection(FIELD_MODEL);
		for (DynamicObject entry:collection) {
			SchemaBuilder builder = SchemaType.get(entry.getString(FIELD_TYPE))
					.builder(entry.getString(FIELD_NAME), entry.getString(FIELD_DESC));
			Schema child = builder.isArray(entry.getBoolean(FIELD_IS_ARRAY))
					.isRequired(entry.getBoolean(FIELD_REQUIRED))
					.defaultValue(entry.getString(FIELD_DEFAULT))
					.example(entry.getString(FIELD_EXAMPLE))
					.extConfig(entry.getString(FIELD_EXT))
					.build();
			objectSchema.addChild(child);
		}
	}

	/**
	 * Returns the loaded record this schema was built from.
	 */
	public DynamicObject getCfg() {
		return cfg;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Schema getSchema() {
		return schema;
	}
}
