/*
 * Contract for computing a value from a map of named variables.
 */
package kd.bos.open.v3.core.model.schema.expr;

import java.util.Map;

public interface Expression {
    Object eval(Map<String, Object> ctx);
}
