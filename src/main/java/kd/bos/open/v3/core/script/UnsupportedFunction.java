/*
 * Script function bound to a given name whose every call throws UnsupportedOperationException
 * naming that function, so scripts calling it fail with a clear message.
 */
package kd.bos.open.v3.core.script;

import javax.script.ScriptContext;

import kd.bos.isc.util.script.core.NativeFunction;

public class UnsupportedFunction implements NativeFunction {

    private String name;

    public UnsupportedFunction(String name) {
        this.name = name;
    }

    @Override
    public Object call(ScriptContext scriptContext, Object[] args) {
        throw new UnsupportedOperationException("Unsupported function : " + name);
    }

    @Override
    public String name() {
        return name;
    }
}
