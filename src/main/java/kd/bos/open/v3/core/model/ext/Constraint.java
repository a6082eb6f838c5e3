/*
 * Checks a typed value against its limits and produces a conforming example.
 */
package kd.bos.open.v3.core.model.ext;

import kd.bos.open.v3.common.exception.RestApiException;

public interface Constraint<T> {
    void check(T value) throws RestApiException;

    T generateExample();
}
