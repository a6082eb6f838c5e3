/*
 * Compiles the text between the first <% and the last %> once, at construction, then runs that
 * compiled script against each context map passed to eval.
 */
package kd.bos.open.v3.core.model.schema.expr;

import java.util.Map;

import kd.bos.isc.util.script.Script;
import kd.bos.open.v3.core.script.IscScriptUtil;

public class ScriptExpression implements Expression {
    private Script script;

    public ScriptExpression(String expr) {
        int start = expr.indexOf("<%");
        int end = expr.lastIndexOf("%>");
        String scriptStr = expr.substring(start + 2, end);
        this.script = IscScriptUtil.compile(scriptStr);
    }

    @Override
    public Object eval(Map<String, Object> ctx) {
        return script.eval(ctx);
    }
}
