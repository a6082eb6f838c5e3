/*
 * Builds two lookup tables for an entity's fields from its runtime metadata, one keyed by dotted
 * full number and one keyed by item id. The constructor resolves the entity number to a metadata
 * id and reads the metadata, then walks every item. A parent is always registered before its
 * child, so a child's full number is built from its parent's full number plus "." plus the child's
 * key. Date-range and time-range fields are also reachable under their start and end keys, and if
 * the entity number does not resolve, both tables stay empty and every lookup returns null.
 */
package kd.bos.open.v3.core.model.cache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.openapi.common.util.StringUtil;

public class FieldTree {

	/**
	 * Full-number keys, plus the extra start and end keys of range fields, all map to the Field
	 * built for the item, and LinkedHashMap keeps insertion order.
	 */
	private Map<String, Field> fullNumberToFieldMap = new LinkedHashMap<>();

	/**
	 * Also serves as the record of items already built, so an ancestor added early on a child's
	 * behalf is not built a second time.
	 */
	private Map<String, Field> idToFieldMap = new LinkedHashMap<>();

	public FieldTree(String entityNumber) {
		String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
		if (entityId != null) {
			EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
			initFieldMap(entityMetadata);
		}

	}

	private void initFieldMap(EntityMetadata entityMetadata) {

		List<EntityItem<?>> items = entityMetadata.getItems();
		for (EntityItem<?> item : items) {
			// Skips items that were already added as the parent of an earlier item in the list.
			if (!idToFieldMap.containsKey(item.getId())) {
				addField(entityMetadata, item);
			}
		}
	}

	/**
	 * Registers the field in both maps and returns it so initField can use a freshly added parent
	 * right away.
	 */
	private Field addField(EntityMetadata entityMetadata, EntityItem<?> item) {
		Field field = initField(entityMetadata, item);
		fullNumberToFieldMap.put(field.getFullNumber(), field);
		setRangeField(item, field);
		idToFieldMap.put(field.getId(), field);
		return field;
	}

	/**
	 * Example: a range field with full number "entry.range" and start and end keys "begin" and
	 * "finish" is also stored under "entry.begin" and "entry.finish"; at top level it is stored
	 * under "begin" and "finish".
	 */
	private void setRangeField(EntityItem<?> item, Field field) {
		if (item instanceof DateRangeField) {
			String fullNumber = field.getFullNumber();
			if (fullNumber.contains(".")) {
				// Keeping the trailing dot in the prefix lets the key be appended directly.
				fullNumber = fullNumber.substring(0, fullNumber.lastIndexOf(".") + 1);
				fullNumberToFieldMap.put(fullNumber + ((DateRangeField)item).getStartDateFieldKey(), field);
				fullNumberToFieldMap.put(fullNumber + ((DateRangeField)item).getEndDateFieldKey(), field);
			} else {
				fullNumberToFieldMap.put(((DateRangeField)item).getStartDateFieldKey(), field);
				fullNumberToFieldMap.put(((DateRangeField)item).getEndDateFieldKey(), field);
			}
		} else if (item instanceof TimeRangeField) {
			String fullNumber = field.getFullNumber();
			if (fullNumber.contains(".")) {
				fullNumber = fullNumber.substring(0, fullNumber.lastIndexOf(".") + 1);
				fullNumberToFieldMap.put(fullNumber + ((TimeRangeField)item).getStartDateFieldKey(), field);
				fullNumberToFieldMap.put(fullNumber + ((TimeRangeField)item).getEndDateFieldKey(), field);
			} else {
				fullNumberToFieldMap.put(((TimeRangeField)item).getStartDateFieldKey(), field);
				fullNumberToFieldMap.put(((TimeRangeField)item).getEndDateFieldKey(), field);
			}
		}

	}

	/**
	 * An empty parent id makes a top-level field. Otherwise a missing parent is added first, which
	 * recurses up the parent chain; for example, key "qty" under a parent with full number "entry"
	 * becomes "entry.qty".
	 */
	private Field initField(EntityMetadata entityMetadata, EntityItem<?> item) {
		String parentId = item.getParentId();
		String number = item.getKey();
		if (StringUtil.isEmpty(parentId)) {
			return new Field(null, number, item);
		} else {
			Field parent = idToFieldMap.get(parentId);
			if (parent == null) {
				EntityItem<?> parentItem = entityMetadata.getItemById(parentId);
				parent = addField(entityMetadata, parentItem);
			}
			return new Field(parent, parent.getFullNumber() + "." + number, item);
		}
	}

	/**
	 * Exact key match only, returning null when the key is absent.
	 */
	public Field getFieldByFullNumber(String fullNumber) {
		return fullNumberToFieldMap.get(fullNumber);
	}

	public Field getFieldById(String id) {
		return idToFieldMap.get(id);
	}

}
