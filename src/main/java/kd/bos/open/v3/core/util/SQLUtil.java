/*
 * Flattens a nested "requires" map, in which each key is a field name and each value is either a
 * leaf marker or a map of child fields, into a comma-joined set of dotted field paths resolved
 * against entity metadata. addEntryProperty builds that nested map one path at a time.
 * toPlainRequires looks up the entity type and runs filterRequires, which keeps only known,
 * aliased properties and lets a property-specific Setter copy each one into a fresh map. It then
 * runs innerPlainRequires, which walks that map recursively and switches to the child entity type
 * at each basedata, entry or referenced-bill field. The output comes from a HashSet, so the order
 * of the joined paths is unspecified.
 */
package kd.bos.open.v3.core.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.util.setter.PropSetterFactory;
import kd.bos.open.v3.core.util.setter.Setter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class SQLUtil {
	@SuppressWarnings("unchecked")
	public static Map<String, Object> addEntryProperty(Map<String, Object> requires, String[] path) {
		Map<String, Object> entry = requires;
		// j is fixed at the last index, so only the prefix segments are walked here and the final
		// segment becomes the leaf.
		for (int j = path.length - 1, i = 0; i < j; i++) {
			String name = path[i];
			Object tmp = entry.get(name);
			if ((tmp instanceof Map)) {
				entry = (Map<String, Object>) tmp;
			} else {
				tmp = new HashMap<String, Object>();
				entry.put(name, tmp);
				entry = (Map<String, Object>) tmp;
			}
		}
		entry.put(path[path.length - 1], 1);
		return entry;
	}

	/**
	 * The caller's requires map is only read here. Copying into dbRequires leaves the input
	 * intact, although innerPlainRequires later adds "id" keys to the nested maps it walks. A null
	 * parent yields top-level paths with no prefix.
	 */
	public static String toPlainRequires(final String entity, final String parent,
			final Map<String, Object> requires) {
		Map<String, Object> dbRequires = new HashMap<String, Object>();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		filterRequires(entityType, dbRequires, requires);
		Set<?> set = innerPlainRequires(entityType, parent, dbRequires);
		return StringUtil.join(set, ",");
	}

	@SuppressWarnings("rawtypes")
	public static void filterRequires(IDataEntityType type, Map<String, Object> dbRequires,
			Map<String, Object> requires) {
		DataEntityPropertyCollection properties = type.getProperties();
		Setter setter;
		for (String name : requires.keySet()) {
			IDataEntityProperty property = properties.get(name);
			if ((property != null) && (isEntryProp(property) || D.s(property.getAlias()) != null)) {
				try {
					setter = PropSetterFactory.createSetter(property);
					setter.setRequiresMap(name, dbRequires, requires);
				} catch (Exception e) {
					String text = String.format(
							ResManager.loadKDString("字段“%1$s”的取数设置不符合要求，原因：%2$s", "SQLUtil_1", "bos-open-v3-core"),
							name, StringUtil.getCascadeMessage(e));

					throw new RestApiException(text, e, HttpStatusCode.INTERNAL_SERVER_ERROR);
				}
			}
		}
	}

	/**
	 * An entry counts only when its collection item type has an alias; otherwise it falls back to
	 * the plain alias check in filterRequires.
	 */
	private static boolean isEntryProp(IDataEntityProperty property) {
		return (property instanceof EntryProp)
				&& (D.s(((EntryProp) property).getDynamicCollectionItemPropertyType().getAlias()) != null);
	}

	/**
	 * Example with parent null and {"org":{"name":1}}, where org is a BasedataProp: the child map
	 * gains id, recursion uses the basedata type, and the result is "org.name" and "org.id".
	 */
	private static Set<String> innerPlainRequires(final DynamicObjectType entityType, final String parent,
			Map<String, Object> requires) {
		Set<String> set = new HashSet<String>();
		for (Map.Entry<String, Object> entry : requires.entrySet()) {
			String field = entry.getKey();
			String fullField = parent == null ? field : parent + "." + field;
			Object value = entry.getValue();
			DynamicProperty property = entityType.getProperty(field);
			// Fields unknown to this type are skipped, which also drops the whole subtree of a
			// nested map under them.
			if (property != null)
				if ((property instanceof MulBasedataProp)) {
					setMulBaseDataRequires((MulBasedataProp) property, set, fullField, value);
				} else {
					if ((property instanceof FlexProp)) {
						// Flex fields are always read through their value sub-path, whatever value
						// was requested.
						set.add(fullField + ".value");
					} else {
						// A map on a multilingual text field is not descended into; the field is
						// requested as a whole.
						if (((value instanceof Map)) && (!(property instanceof MuliLangTextProp))) {
							// nested requires always include the child's primary key
							Map<String, Object> childRequires = (Map) value;
							childRequires.put("id", 1);
							DynamicObjectType type = null;
							if ((property instanceof EntryProp)) {
								type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
							} else if ((property instanceof BasedataProp)) {
								String name = ((BasedataProp) property).getDynamicComplexPropertyType().getName();
								type = MetadataServiceHelper.getDataEntityType(name);
							} else if ((property instanceof RefBillProp)) {
								String name = ((RefBillProp) property).getBillEntityId();
								type = MetadataServiceHelper.getDataEntityType(name);
							} else {
								// Any other property kind that carries a map recurses into the
								// same entity type, with the longer prefix.
								type = entityType;
							}
							set.addAll(innerPlainRequires(type, fullField, childRequires));
						} else {
							set.add(fullField);
						}
					}
				}
		}
		return set;
	}

	/**
	 * Example: "tags" with {"name":1} yields "tags.fbasedataid.name", then "tags.pkid" and
	 * "tags.fbasedataid.id". Unlike the branch in innerPlainRequires, no "id" key is added to the
	 * child map here, because the key columns are added below in all cases.
	 */
	private static void setMulBaseDataRequires(MulBasedataProp property, Set<String> set, String fullField,
			Object value) {
		if ((value instanceof Map)) {
			String baseEntityId = property.getBaseEntityId();
			DynamicObjectType type = MetadataServiceHelper.getDataEntityType(baseEntityId);
			Map<String, Object> childRequires = (Map) value;
			set.addAll(innerPlainRequires(type, fullField + ".fbasedataid", childRequires));
		}
		// attachment properties use different key column names than ordinary multi-basedata
		if ((property instanceof AttachmentProp)) {
			set.add(fullField + ".fpkid");
			set.add(fullField + ".fbasedataid");
		} else {
			set.add(fullField + ".pkid");
			set.add(fullField + ".fbasedataid.id");
		}
	}
}
