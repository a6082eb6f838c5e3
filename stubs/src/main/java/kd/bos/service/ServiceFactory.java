/*
 * Stand-in for the host platform: a registry of service implementations by type. getService
 * returns the registered implementation; for a concrete class with nothing registered it creates
 * one with the no-argument constructor and keeps it. An interface with nothing registered is an
 * error.
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> void register(Class<T> type, T impl) {
        SERVICES.put(type, impl);
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.computeIfAbsent(type, ServiceFactory::create);
        return type.cast(service);
    }

    private static Object create(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No service registered for " + type.getName(), e);
        }
    }
}
