/*
 * Stand-in for the host platform: a broadcast to every instance of the cluster. There is only
 * this process, so the message is delivered at once by calling the named public static method of
 * the named class here, with the given arguments.
 */
package kd.bos.mq.broadcast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class BroadcastService {

    public static void broadcastMessage(String className, String methodName, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> target = Class.forName(className);
            for (Method method : target.getMethods()) {
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == params.length) {
                    method.invoke(null, params);
                    return;
                }
            }
            throw new IllegalArgumentException("No static method " + methodName + " with " + params.length
                    + " parameters in " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot call " + className + "." + methodName, e);
        }
    }
}
