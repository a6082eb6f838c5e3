/*
 * Stand-in for the host platform: a Java function that scripts call by the key it is registered
 * under in the function map given to Script.compile. call receives the running script's context
 * and the arguments already turned into plain Java values (maps, lists, strings, numbers,
 * booleans, null); its return value is handed back to the script.
 */
package kd.bos.isc.util.script.core;

import javax.script.ScriptContext;

public interface NativeFunction {

    Object call(ScriptContext ctx, Object[] args);

    String name();
}
