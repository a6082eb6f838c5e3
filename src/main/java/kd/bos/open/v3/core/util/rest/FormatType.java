/*
 * Converts HTTP message bodies between their text form and Java objects, one constant per wire
 * format. JSON goes through JacksonHelper. TEXT passes strings through unchanged. URLENCODE splits
 * form data into an ordered map and decodes it with HttpUtil. HttpUtil.parseFormatType chooses the
 * constant from a Content-Type header.
 */
package kd.bos.open.v3.core.util.rest;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.core.util.JacksonHelper;

public enum FormatType {
	JSON {
		@Override
		public Object toObject(String s) {
			return JacksonHelper.readValue(s, Object.class);
		}

		@Override
		public String toString(Object o) {
			return JacksonHelper.writeValueAsString(o);
		}
	},

	XML {
		@Override
		public Object toObject(String s) {
			throw new UnsupportedOperationException("todo");
		}

		@Override
		public String toString(Object o) {
			throw new UnsupportedOperationException("todo");
		}
	},

	TEXT {
		@Override
		public Object toObject(String s) {
			return s;
		}

		@Override
		public String toString(Object o) {
			return o == null ? null : o.toString();
		}
	},

	URLENCODE {
		@Override
		public Object toObject(String s) {
			// Example: "a=1&b=x+y" becomes {a:"1", b:"x y"}. Only the first "=" splits a pair, so
			// later ones stay in the value, a pair without one is a key with an empty value, and a
			// repeated key keeps its last value.
			String[] params = s.split("&");
			// LinkedHashMap keeps parameters in the order they appear in the body.
			Map<String, Object> paramMap = new LinkedHashMap<String, Object>(params.length);
			for (int i = 0; i < params.length; i++) {
				String param = D.s(params[i]);
				if (param != null) {
					int j = param.indexOf("=");
					String key = j < 0 ? param : param.substring(0, j);
					String value = j < 0 ? "" : param.substring(j + 1);
					paramMap.put(HttpUtil.decode(key), HttpUtil.decode(value));
				}
			}
			return paramMap;
		}

		@SuppressWarnings("unchecked")
		@Override
		public String toString(Object o) {
			if (o == null) {
				return null;
			} else if ((o instanceof String)) {
				// A String is assumed to be an already encoded form body and is returned as is.
				return (String) o;
			} else if ((o instanceof Map)) {
				Map<String, Object> map = (Map) o;
				return HttpUtil.encode(map);
			} else {
				throw new InvalidRequestException("cannot convert type " + o.getClass() + " to urlencode string");
			}
		}
	};

	public abstract Object toObject(String s);

	public abstract String toString(Object o);
}
