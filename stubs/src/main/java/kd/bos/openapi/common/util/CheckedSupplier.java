/*
 * Stand-in for the host platform: a supplier whose get may throw any exception.
 */
package kd.bos.openapi.common.util;

@FunctionalInterface
public interface CheckedSupplier<T> {
    T get() throws Throwable;
}
