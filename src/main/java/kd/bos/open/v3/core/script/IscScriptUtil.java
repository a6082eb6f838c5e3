/*
 * Compiles scripts against a fresh function table holding a working invokeMicroService2 plus a
 * throwing stub for every FunctionStub name. Each call builds a new map.
 */
package kd.bos.open.v3.core.script;

import java.util.HashMap;
import java.util.Map;

import kd.bos.isc.util.script.Script;

public class IscScriptUtil {

    public static Script compile(String script) {
        return Script.compile(script, getRestApiContext());
    }

    public static Map<String, Object> getRestApiContext() {
        Map<String, Object> ctx = new HashMap<>(8);

        //注册微服务调用函数 invokeMicroService2
        MicroServiceInvoker2 microServiceInvoker2 = new MicroServiceInvoker2();
        ctx.put(microServiceInvoker2.name(),microServiceInvoker2);

        // The stubs are added after the invoker, and their names differ, so none replace it.
        for (FunctionStub stub : FunctionStub.values()) {
            ctx.put(stub.name(), stub.getUnsupportedFunction());
        }

        return ctx;
    }
}
