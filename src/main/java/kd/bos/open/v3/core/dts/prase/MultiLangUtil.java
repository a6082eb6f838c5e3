/*
 * Reads a value that may be a language-keyed map: the current request language's entry first, else
 * the "zh_CN" entry; non-map values go straight through D.s.
 */
package kd.bos.open.v3.core.dts.prase;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.isc.util.dt.D;

public class MultiLangUtil {

    public static String getMultiLangValue(Object value) {
        if (value instanceof Map) {
            String lang = D.s(RequestContext.get().getLang());
            String result = D.s(((Map<?, ?>) value).get(lang));
            if (result != null) {
                return result;
            }
            return D.s(((Map<?, ?>) value).get("zh_CN"));
        } else {
            return D.s(value);
        }
    }
}
