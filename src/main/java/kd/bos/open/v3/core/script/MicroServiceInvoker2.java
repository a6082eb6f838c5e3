/*
 * Script function invokeMicroService2 parses 5 or 6 script arguments into a MicroService and
 * optionally switches the request context to a proxy user. It then dispatches to a "bos" service,
 * an isv service or a business service. After a proxy call the original context is restored in a
 * finally block, even if the call throws.
 */
package kd.bos.open.v3.core.script;

import java.util.List;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.script.core.NativeFunction;
import kd.bos.open.v3.core.util.ContextUtil;
import kd.bos.servicehelper.DispatchServiceHelper;

public class MicroServiceInvoker2 implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        MicroService service = parseService(args);
        String proxyUser = service.getProxyUser();
        // A null proxy user, whether the sixth argument was absent or produced null, means the
        // call runs in the current context.
        if (proxyUser == null) {
            return invokeMicroService(service);
        }

        return invokeWithProxyUser(service, proxyUser);
    }

    private Object invokeWithProxyUser(MicroService service, String proxyUser) {
        RequestContext current = RequestContext.get();
        RequestContext newContext = null;
        try {
            newContext = ContextUtil.restoreAndGetContext(current, proxyUser);
            return invokeMicroService(service);
        } finally {
            // Restore is attempted only when a new context was obtained. If restoreAndGetContext
            // throws or returns null, no restore runs.
            if (newContext != null) {
                RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    private Object invokeMicroService(MicroService service) {
        // The order of checks matters: "bos" in any case wins over the isv flag, so "bos@isv"
        // becomes cloudId "bos" and still goes to invokeBOSService.
        if ("bos".equalsIgnoreCase(service.getCloudId())){
            return DispatchServiceHelper.invokeBOSService(service.getAppId(),service.getServiceName(),service.getMethodName(),service.getParams());
        }
        if(service.isIsv()){
            return DispatchServiceHelper.invokeService(service.getCloudId(), service.getAppId(),  service.getServiceName(),  service.getMethodName(),  service.getParams());
        }

        return DispatchServiceHelper.invokeBizService(service.getCloudId(), service.getAppId(),  service.getServiceName(),  service.getMethodName(),  service.getParams());
    }

    private MicroService parseService(Object[] args) {
        // Exactly 5 or 6 arguments are accepted. The message lists all six, though proxy_user is
        // optional.
        if (args == null || args.length < 5 || args.length > 6) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数不合法，应为cloudId, appId, serviceName, method，params, proxy_user这6个参数!","MicroServiceInvoker2_0","bos-open-v3-core"));
        }

        if (args.length == 5) {
            return innerParse(args);
        } else {
            return parseWithProxyUser(args);
        }
    }

    private MicroService parseWithProxyUser(Object[] args) {
        String proxyUser = D.s(args[5]);

        MicroService service = innerParse(args);
        service.setProxyUser(proxyUser);

        return service;

    }

    private MicroService innerParse(Object[] args) {
        // The fifth argument becomes params. Null stays null, a List is spread into an array, and
        // any other value is wrapped alone: [1,2] gives {1,2}, "x" gives {"x"}.
        if (args[4] == null) {
            return new MicroService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]), null);
        } else if (args[4] instanceof List) {
            return new MicroService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]), ((List<Object>) args[4]).toArray());
        } else {
            return new MicroService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]), new Object[] { args[4] });
        }
    }

    @Override
    public String name() {
        // The key this function is registered under in the script context.
        return "invokeMicroService2";
    }
}
