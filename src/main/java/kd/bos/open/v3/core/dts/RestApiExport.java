/*
 * Static entry point that writes the given dynamic objects through the shared service from
 * RestApiDtsUtil, so the REST API filter and handlers apply to every export.
 */
package kd.bos.open.v3.core.dts;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class RestApiExport {

    /**
     * @param objects DynamicObject列表
     * @param writer  导出字符串流
     * @throws IOException 导出期间异常
     */
    public static void doExport(List<DynamicObject> objects, Writer writer) throws IOException {
        RestApiDtsUtil.INSTANCE.doExport(objects, writer);
    }
}
