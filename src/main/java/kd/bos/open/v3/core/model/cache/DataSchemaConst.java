/*
 * Property names read from the open_data_schema record and from the rows of its field_model entry
 * collection.
 */
package kd.bos.open.v3.core.model.cache;

public interface DataSchemaConst {
	String OPEN_DATA_SCHEMA = "open_data_schema";
	String NUMBER = "number";
	String NAME = "name";
	String DESCRIPTION = "description";
	String TYPE = "type";
	/**
	 * Names the entry collection; the FIELD_* keys below are read from each of its rows.
	 */
	String FIELD_MODEL = "field_model";
	String FIELD_NAME = "field_name";
	String FIELD_TYPE = "field_type";
	String FIELD_REQUIRED = "field_required";
	String FIELD_IS_ARRAY = "field_is_array";
	String FIELD_DESC = "field_desc";
	String FIELD_DEFAULT = "field_default";
	String FIELD_EXAMPLE = "field_example";
	String FIELD_EXT = "field_ext";
}
