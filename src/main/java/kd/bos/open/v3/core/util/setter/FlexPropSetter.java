/*
 * Sets a flex-field property from a request value. It first checks that the given id exists in the
 * flex data type's table, then writes both the reference id and the cached flex data object onto
 * the entity. Only the four-argument setObjValue does any work; the three-argument one always
 * throws. On read, the value map comes from FlexUtil.getFlexValue, and selection entries are
 * copied to dbRequires as given.
 */
package kd.bos.open.v3.core.util.setter;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.property.FlexProp;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.openapi.common.util.FlexUtil;

public class FlexPropSetter implements Setter {

	private static final String BD_MATERIAL = "bd_material";

	private FlexProp prop;

	public FlexPropSetter(FlexProp property) {
		this.prop = property;
	}

	/**
	 * Always throws; callers must use the overload that also receives the request data map.
	 */
	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		throw new UnsupportedOperationException("use next setObjValue");
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data) {
		// A Long is used directly as the flex id. A map uses its "id" entry and is skipped when
		// that gives 0, so {} or {"id":0} leave the object unchanged, as does a value of any other
		// type.
		if (value instanceof Long) {
			setFlexById(object, property, value, data);
		} else if (value instanceof Map) {
			Map<String, Object> tempValue = (Map<String, Object>) value;
			long flexId = D.l(tempValue.get("id"));
			if (flexId != 0) {
				setFlexById(object, property, flexId, data);
			}
		}
	}

	/**
	 * Sets the reference id property first, then stores whatever the cache map holds under fetID
	 * as the flex object itself.
	 */
	private void writeFlex(DynamicObject obj, long fetID) {
		obj.set(this.prop.getRefIdProp().getName(), fetID);

		Map<Object, DynamicObject> map = BusinessDataReader.loadFromCache(new Object[] { fetID },
				this.prop.getFlexDataType());

		DynamicObject dynamicObject = map.get(fetID);
		obj.set(this.prop.getName(), dynamicObject);
	}

	/**
	 * Looks up fvalue for the id in the flex data type's table, taking the table name from its
	 * alias and the database from its route key; the id is bound as a BIGINT parameter.
	 */
	private void setFlexById(DynamicObject object, String property, Object value, Map<String, Object> data) {
		String table = this.prop.getFlexDataType().getAlias();
		String db = this.prop.getFlexDataType().getDBRouteKey();
		String sql = "SELECT fvalue FROM " + table + " where fid = ?";
		Connection cn = TX.getConnection(db, true);
		String fvalue = null;
		try {
			// id通过占位符传入
			List<Object> params = Collections.singletonList(D.l(value));
			List<Integer> types = Collections.singletonList(java.sql.Types.BIGINT);
			Object v = DbUtil.executeScalar(cn, sql, params, types);

			fvalue = D.s(v);
		} finally {
			// Closing in finally releases the connection even when the query throws.
			DbUtil.close(cn, false);
		}
		// A missing row or an empty fvalue aborts with a 500 error before anything is written to
		// the object.
		if (StringUtil.isEmpty(fvalue)) {
			throw new RestApiException(String
					.format(ResManager.loadKDString("无法找到id为[%s]的弹性域维度", "FlexPropSetter_3", "bos-open-v3-core"),
							value),
					HttpStatusCode.INTERNAL_SERVER_ERROR);
		}
		writeFlex(object, D.l(value));
	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		// The selection value is copied as given, with no nested expansion.
		Object value = requires.get(property);
		dbRequires.put(property, value);
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		Map<String, Object> res = FlexUtil.getFlexValue(obj, this.prop);
		map.put(property, res);
	}

}
