/*
 * Moves a Lua callback onto the Cocos2d-x GL thread from any Java thread, passing its data as a
 * single JSON string.
 */
package com.meldelia.lua;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Sends JSON to a Lua callback handle on the GL thread; a one-shot handle is released afterwards.
 */
public class Cocos2dxLuaJavaBridgeEx {

    public static void callLuaFunction(final int callback, final JSONObject params, final boolean release) {
        // The current context is cast to Cocos2dxActivity, so this must be called while the game
        // activity is the context.
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, params.toString());
                // The release runs on the GL thread after the call, so the handle is still valid
                // while the callback runs; it must not be used again afterwards.
                if (release) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                }
            }
        });
    }

    public static void callLuaFunctionWithSet(int callback, HashMap<String, String> params, boolean release) {
        // Each map entry becomes a string-valued field of the JSON object.
        callLuaFunction(callback, new JSONObject(params), release);
    }
}
