/*
 * Stand-in for the host platform: calls to micro-services. Implementations are registered by
 * service name (register); a call finds the registered object by that name and runs its public
 * method of the given name whose parameters take the given arguments, by reflection. The cloud,
 * app and service-factory arguments select nothing beyond the name here. An unknown service or
 * method is an IllegalArgumentException; an exception thrown by the method itself reaches the
 * caller unchanged (checked ones wrapped in an IllegalStateException).
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String serviceName, Object impl) {
        SERVICES.put(serviceName, impl);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return invoke(serviceName, methodName, params);
    }

    public static Object invokeService(String factoryName, String appId, String serviceName, String methodName,
                                       Object... params) {
        return invoke(serviceName, methodName, params);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        return invoke(serviceName, methodName, params);
    }

    private static Object invoke(String serviceName, String methodName, Object[] params) {
        Object impl = serviceName == null ? null : SERVICES.get(serviceName);
        if (impl == null) {
            throw new IllegalArgumentException("No micro-service registered under the name: " + serviceName);
        }
        Object[] args = params == null ? new Object[0] : params;
        // Methods whose parameter types take the arguments as they are come first; the others are
        // still tried, since invoke also unboxes and widens (an Integer for a long parameter).
        List<Method> candidates = new ArrayList<>();
        for (Method method : impl.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                if (accepts(method, args)) {
                    candidates.add(0, method);
                } else {
                    candidates.add(method);
                }
            }
        }
        for (Method method : candidates) {
            method.trySetAccessible();
            try {
                return method.invoke(impl, args);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                // The arguments do not fit this overload; try the next one.
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause.getMessage(), cause);
            }
        }
        throw new IllegalArgumentException("Micro-service " + serviceName + " has no method " + methodName
                + " taking " + args.length + " such arguments");
    }

    private static boolean accepts(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
