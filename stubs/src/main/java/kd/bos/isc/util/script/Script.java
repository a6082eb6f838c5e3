/*
 * Stand-in for the host platform: the script engine, handing on to Nashorn (JavaScript, ES5.1).
 * compile compiles the text once; each entry of the map given to compile is bound by its key in
 * every run (a NativeFunction as a callable function, anything else as a value). eval runs the
 * script in a fresh global scope holding the entries of the map given to it as variables; maps,
 * lists and arrays go in as JavaScript objects and arrays. The script's completion value (the
 * value of its last expression statement) is the result. Afterwards every global variable the
 * run defined or changed, other than functions and the compile map's names, is written back into
 * the eval map, so a script that assigns $status or $head hands them to the caller; a run that
 * assigns nothing leaves the map untouched (it may be read-only). Results and
 * written-back values are plain Java values: objects become LinkedHashMaps, arrays ArrayLists,
 * whole numbers Integer or Long, dates java.util.Date, undefined null. A Java exception thrown
 * inside the script (also one rethrown by script code) comes out as it is; other script errors
 * come out as a RuntimeException carrying the engine's message.
 */
package kd.bos.isc.util.script;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.NashornException;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import kd.bos.isc.util.script.core.NativeFunction;

public class Script {

    private static final NashornScriptEngineFactory FACTORY = new NashornScriptEngineFactory();

    /** Largest magnitude up to which every whole number is exact in a JavaScript number. */
    private static final double MAX_EXACT = 9007199254740992d;

    private final ScriptEngine engine;

    private final CompiledScript compiled;

    private final Map<String, Object> functions;

    private Script(ScriptEngine engine, CompiledScript compiled, Map<String, Object> functions) {
        this.engine = engine;
        this.compiled = compiled;
        this.functions = functions;
    }

    public static Script compile(String script, Map<String, Object> functions) {
        ScriptEngine engine = FACTORY.getScriptEngine();
        try {
            CompiledScript compiled = ((Compilable) engine).compile(script == null ? "" : script);
            return new Script(engine, compiled, functions == null ? new HashMap<>() : new HashMap<>(functions));
        } catch (ScriptException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public Object eval(Map<String, Object> variables) {
        Bindings bindings = engine.createBindings();
        ScriptObjectMirror global = (ScriptObjectMirror) bindings;
        SimpleScriptContext context = new SimpleScriptContext();
        context.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        for (Map.Entry<String, Object> entry : functions.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof NativeFunction) {
                bindings.put(entry.getKey(), new FunctionObject((NativeFunction) value, context, global));
            } else {
                bindings.put(entry.getKey(), toScript(value, global));
            }
        }
        Map<String, Object> given = new HashMap<>();
        if (variables != null) {
            for (Map.Entry<String, Object> entry : variables.entrySet()) {
                given.put(entry.getKey(), toScript(entry.getValue(), global));
                bindings.put(entry.getKey(), given.get(entry.getKey()));
            }
        }
        Object result;
        try {
            result = compiled.eval(context);
        } catch (ScriptException e) {
            throw toRuntime(e);
        }
        if (variables != null) {
            writeBack(bindings, variables, given);
        }
        return toJava(result);
    }

    private void writeBack(Bindings bindings, Map<String, Object> variables, Map<String, Object> given) {
        for (String name : bindings.keySet()) {
            if (functions.containsKey(name)) {
                continue;
            }
            Object value = bindings.get(name);
            if (given.containsKey(name) && Objects.equals(given.get(name), value)) {
                continue;
            }
            if (ScriptObjectMirror.isUndefined(value) || value instanceof FunctionObject
                    || value instanceof ScriptObjectMirror && ((ScriptObjectMirror) value).isFunction()) {
                continue;
            }
            variables.put(name, toJava(value));
        }
    }

    /**
     * A Java exception thrown by script code (a native function's or one the script rethrew) is
     * passed on as it is; any other error becomes a RuntimeException with the engine's message.
     */
    private static RuntimeException toRuntime(ScriptException e) {
        Throwable cause = e.getCause();
        if (cause instanceof NashornException) {
            Object thrown = ((NashornException) cause).getEcmaError();
            if (thrown instanceof RuntimeException) {
                return (RuntimeException) thrown;
            }
            if (thrown instanceof Throwable) {
                return new RuntimeException(((Throwable) thrown).getMessage(), (Throwable) thrown);
            }
        } else if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        return new RuntimeException(e.getMessage(), e);
    }

    /** Java value to script value: maps, collections and object arrays become script objects and arrays. */
    private static Object toScript(Object value, ScriptObjectMirror global) {
        if (value instanceof ScriptObjectMirror) {
            return value;
        }
        if (value instanceof Map) {
            ScriptObjectMirror object = (ScriptObjectMirror) ((ScriptObjectMirror) global.get("Object")).newObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toScript(entry.getValue(), global));
            }
            return object;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            ScriptObjectMirror array = (ScriptObjectMirror) ((ScriptObjectMirror) global.get("Array")).newObject();
            Iterable<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            for (Object item : items) {
                array.callMember("push", toScript(item, global));
            }
            return array;
        }
        if (value instanceof Long) {
            long l = (Long) value;
            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                return (int) l;
            }
            if (Math.abs((double) l) <= MAX_EXACT) {
                return (double) l;
            }
        }
        return value;
    }

    /** Script value to plain Java value. */
    static Object toJava(Object value) {
        if (value == null || ScriptObjectMirror.isUndefined(value)) {
            return null;
        }
        if (value instanceof ScriptObjectMirror) {
            ScriptObjectMirror mirror = (ScriptObjectMirror) value;
            if (mirror.isFunction()) {
                return null;
            }
            if (mirror.isArray()) {
                int length = ((Number) mirror.getMember("length")).intValue();
                List<Object> list = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    list.add(toJava(mirror.getSlot(i)));
                }
                return list;
            }
            if ("Date".equals(mirror.getClassName())) {
                double time = ((Number) mirror.callMember("getTime")).doubleValue();
                return Double.isNaN(time) ? null : new Date((long) time);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : mirror.keySet()) {
                map.put(key, toJava(mirror.get(key)));
            }
            return map;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) <= MAX_EXACT) {
                long l = (long) d;
                return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
            }
            return value;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), toJava(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toJava(item));
            }
            return list;
        }
        if (value instanceof Object[]) {
            int length = Array.getLength(value);
            List<Object> list = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                list.add(toJava(Array.get(value, i)));
            }
            return list;
        }
        return value;
    }

    /** A NativeFunction as a function the script can call, for one run. */
    private static final class FunctionObject extends AbstractJSObject {

        private final NativeFunction function;

        private final ScriptContext context;

        private final ScriptObjectMirror global;

        FunctionObject(NativeFunction function, ScriptContext context, ScriptObjectMirror global) {
            this.function = function;
            this.context = context;
            this.global = global;
        }

        @Override
        public boolean isFunction() {
            return true;
        }

        @Override
        public Object call(Object thiz, Object... args) {
            Object[] javaArgs = new Object[args == null ? 0 : args.length];
            for (int i = 0; i < javaArgs.length; i++) {
                javaArgs[i] = toJava(args[i]);
            }
            return toScript(function.call(context, javaArgs), global);
        }
    }
}
