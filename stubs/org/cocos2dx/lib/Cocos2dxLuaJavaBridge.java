/*
 * Stand-in for the Cocos2d-x Lua bridge (the engine is not rebuilt here): no Lua runs, so it keeps
 * per Lua handle what was sent to it and whether it was released, and prints each call.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Cocos2dxLuaJavaBridge {
    public static final Map<Integer, List<String>> received = new HashMap<>();
    public static final Set<Integer> released = new HashSet<>();

    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        System.out.println("Lua handle " + luaFunctionId + " <- " + value);
        received.computeIfAbsent(luaFunctionId, k -> new ArrayList<>()).add(value);
        // Always 0; the engine returns the Lua function's result.
        return 0;
    }

    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        System.out.println("Lua handle " + luaFunctionId + " released");
        released.add(luaFunctionId);
        return 0;
    }
}
