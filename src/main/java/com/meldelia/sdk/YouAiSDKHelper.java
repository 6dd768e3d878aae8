package com.meldelia.sdk;

import com.meldelia.helper.YouAiSDKHelperBase;
import com.meldelia.lua.Cocos2dxLuaJavaBridgeEx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends expansion-file download and unzip news to the Lua handles that Lua registered for them.
 */
public class YouAiSDKHelper extends YouAiSDKHelperBase {
    /**
     * 0 means no handle is registered; sends are then dropped.
     */
    private static int sObbDownloadCallback;
    private static int sObbUnzipCallback;

    public static void setObbDownloadCallback(int callback) {
        sObbDownloadCallback = callback;
    }

    public static void setObbUnzipCallback(int callback) {
        sObbUnzipCallback = callback;
    }

    public static void sendObbDownloadStateToLua(String state, JSONObject extra, boolean isFinal) {
        // The result replaces the handle, so a final state clears it until Lua registers again.
        sObbDownloadCallback = sendStateToLua(sObbDownloadCallback, state, extra, isFinal);
    }

    public static void sendObbUnzipStateToLua(String state, JSONObject extra, boolean isFinal) {
        sObbUnzipCallback = sendStateToLua(sObbUnzipCallback, state, extra, isFinal);
    }

    /**
     * Sends {"state": state} with the extra fields; a final state releases the handle, which is
     * then forgotten (0: none registered).
     */
    private static int sendStateToLua(int callback, String state, JSONObject extra, boolean isFinal) {
        if (callback == 0) {
            return 0;
        }
        try {
            // Copied so that adding state leaves the caller's object unchanged; a "state" field in
            // extra is overwritten.
            JSONObject json = extra == null ? new JSONObject() : new JSONObject(extra.toString());
            json.put("state", state);
            Cocos2dxLuaJavaBridgeEx.callLuaFunction(callback, json, isFinal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isFinal ? 0 : callback;
    }
}
