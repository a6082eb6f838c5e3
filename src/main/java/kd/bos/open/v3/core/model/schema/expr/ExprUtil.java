/*
 * Returns a script expression for text wrapped in <% and %>, otherwise a literal; null text gives
 * a literal yielding null.
 */
package kd.bos.open.v3.core.model.schema.expr;

public class ExprUtil {
    public static Expression getExpression(String format) {
        if (format != null && isScript(format)) {
            return new ScriptExpression(format);
        } else {
            return new DefaultExpression(format);
        }
    }

    private static boolean isScript(String paramValue) {
        return paramValue.startsWith("<%") && paramValue.endsWith("%>");
    }
}
