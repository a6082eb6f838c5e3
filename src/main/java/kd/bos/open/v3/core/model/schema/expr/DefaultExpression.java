/*
 * Expression that ignores the context and always returns the text it was built with, null
 * included.
 */
package kd.bos.open.v3.core.model.schema.expr;

import java.util.Map;

public class DefaultExpression implements Expression {
    private String originalVal;

    public DefaultExpression(String originalVal) {
        this.originalVal = originalVal;
    }

    @Override
    public Object eval(Map<String, Object> ctx) {
        return originalVal;
    }
}
