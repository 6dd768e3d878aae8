/*
 * Gathers device and network facts and hands each one to a Lua function as a one-key JSON object;
 * it also returns two persistent device identifiers directly and launches the package installer.
 * Each callback method fills a HashMap, and callLuaFunctionWithString turns that map into a
 * JSONObject and passes it with the Lua handle to Cocos2dxLuaJavaBridgeEx. UUID keeps its value in
 * the static mUUID after the first read or creation, and sets isFirstSetup to "true" only when it
 * had to create the file. getDeveiceIDFA keeps its own random value in private SharedPreferences
 * instead.
 */
package com.meldelia.devices;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.meldelia.lua.Cocos2dxLuaJavaBridgeEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicesUtils {
    /**
     * Null until UUID() first obtains a value; from then on UUID() returns it without touching
     * storage.
     */
    public static String mUUID;
    /**
     * Stays empty unless UUID() created the identifier file during this process.
     */
    public static String isFirstSetup = "";
    public static void  getSystemVersion(int callback)
    {
        String result = Build.VERSION.RELEASE;
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("systemVersion",result);
        callLuaFunctionWithString(callback,params);
    }

    public static void  getDeviceModel(int callback)
    {
        String result = Build.MODEL;
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("deviceModel",result);
        callLuaFunctionWithString(callback,params);
    }

    public static void getNetWorkState(int callback){
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        // Defaults to false, so having no active network reports "false". Lua receives the string
        // "true" or "false".
        Boolean netWorkState = false;
        //获取手机所有连接管理对象
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取NetworkInfo对象
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        //判断NetworkInfo对象是否为空
        if (networkInfo != null)
            netWorkState = networkInfo.isAvailable();
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("state",String.valueOf(netWorkState));
        callLuaFunctionWithString(callback,params);
    }

    /**
     * The value sent to Lua is "GET_NET_TYPE_ERROR" unless an available, connected network is
     * classified below. Any exception is reported as "GET_NET_TYPE_EXCEPTION".
     */
    public static void checkNet(int callback){
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        String result = "GET_NET_TYPE_ERROR";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // Only an active network that is available and connected gets classified; anything
                // else keeps the error value.
                if (info != null && info.isAvailable() && info.getState() == NetworkInfo.State.CONNECTED) {
                    // A mobile connection is labeled "NETWORK_TYPE_UNKNOWN" only for the listed
                    // subtypes. Any subtype not listed, such as NETWORK_TYPE_LTE, keeps
                    // "GET_NET_TYPE_ERROR".
                    if (info.getType() == ConnectivityManager.TYPE_MOBILE) {////判断当前网络是否是手机流量
                        switch (info.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                result = "NETWORK_TYPE_UNKNOWN";
                                break;
                        }
                    } else {
                        // Every listed non-mobile type, Wi-Fi included, gets the same label
                        // "TYPE_WIMAX". Types not listed, such as TYPE_ETHERNET, keep the error
                        // value.
                        switch (info.getType()) {
                            case ConnectivityManager.TYPE_WIFI:
                            case ConnectivityManager.TYPE_MOBILE_MMS:
                            case ConnectivityManager.TYPE_MOBILE_SUPL:
                            case ConnectivityManager.TYPE_MOBILE_DUN:
                            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                            case ConnectivityManager.TYPE_WIMAX:
                                result = "TYPE_WIMAX";
                                break;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            result = "GET_NET_TYPE_EXCEPTION";
        }
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("networkType",result);
        callLuaFunctionWithString(callback,params);
    }

    public static void  getDeviceMacAddress(int callback)
    {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        // This placeholder is sent when there is no Wi-Fi service or no connection info. A null
        // address from getMacAddress leaves the key out, because JSONObject.put drops a null
        // value.
        String macAddress = "macAddress";

        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null) {
                macAddress = info.getMacAddress();
            }
        }
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("macAddress",macAddress);
        callLuaFunctionWithString(callback,params);
    }

    public static void  getDeviceImei(int callback)
    {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        String imei = "imei";

        // Without an activity, Lua receives an empty "imei" at once.
        if (activity == null) {
            HashMap<String,String> params = new HashMap<String, String>();
            params.put("imei","");
            callLuaFunctionWithString(callback,params);
            return;
        }

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // If the telephony service is missing, imei keeps the placeholder "imei". That value is
        // not empty, so the ANDROID_ID fallback below is skipped.
        if (tm != null) {
            imei = tm.getDeviceId();
        }
        // A null or empty device id falls back to the ANDROID_ID secure setting.
        if (imei == null || imei.isEmpty()) {
            imei = Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID);
        }
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("imei",imei);
        callLuaFunctionWithString(callback,params);
    }

    public static void getLocalIpAddress(int callback) {
        String ipAddress = "";
        try {
            // Scans every address of every interface and keeps the last one that is neither
            // loopback nor link-local, IPv4 or IPv6. If there is none, or a SocketException
            // occurs, Lua receives an empty string.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        ipAddress = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            System.out.println(ex.toString());
        }

        HashMap<String,String> params = new HashMap<String, String>();
        params.put("localIp",ipAddress);
        callLuaFunctionWithString(callback,params);
    }

    /**
     * Copies each entry into one JSONObject. An entry that fails to insert is logged and skipped,
     * so the other entries are still sent.
     */
    static public void callLuaFunctionWithString(int callback,HashMap<String,String> params) {
        JSONObject jsonParam = new JSONObject();
        for(Map.Entry<String, String> entry : params.entrySet()){
            try {
                jsonParam.put(entry.getKey(),entry.getValue());
            }catch (JSONException json){
                json.printStackTrace();
            }
        }
        Cocos2dxLuaJavaBridgeEx.callLuaFunction(callback, jsonParam,true);
    }

    /**
     * Creates the identifier once and stores it under "idfa" in the private "IDFA_DATA"
     * preferences; later calls return the stored value. The value is a random 36-character UUID
     * string with the current millisecond clock digits appended.
     */
    public static String getDeveiceIDFA(){
        SharedPreferences prefs =
                ((Cocos2dxActivity) Cocos2dxActivity.getContext()).getBaseContext().getSharedPreferences("IDFA_DATA",
                        Context.MODE_PRIVATE);
        // "no_exist" marks a missing entry, so a stored value equal to it would be replaced.
        String cached_data = prefs.getString("idfa","no_exist");
        if (cached_data.equals("no_exist")){
            String new_idfa = UUID.randomUUID().toString() + System.currentTimeMillis();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("idfa",new_idfa);

            // commit writes synchronously, so the value is persisted before it is returned.
            editor.commit();
            return new_idfa;
        }else{
            return cached_data;
        }
    }

    public static String UUID() {
        if (mUUID != null) {
            return mUUID;
        }
        // The identifier lives in a hidden file at the external storage root, outside the app's
        // own data directory, so clearing app data does not remove it.
        String sdcard_path = Environment.getExternalStorageDirectory() + "/.leitianxia";
        File file = new File(sdcard_path);

        try {
            // A missing file means first setup: a new random UUID is generated and its bytes are
            // written as the file's whole content.
            if (!file.exists()) {
                isFirstSetup = "true";
                mUUID = java.util.UUID.randomUUID().toString();
                FileOutputStream out = new FileOutputStream(sdcard_path);
                out.write(mUUID.getBytes());
                out.flush();
                out.close();
            } else {
                FileInputStream in = new FileInputStream(sdcard_path);
                // The file is read in one call, with a buffer sized by available().
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                mUUID = new String(buffer, "UTF-8");
                in.close();
                // An empty file is deleted so that a later process creates a fresh id. mUUID stays
                // "" here, so this process keeps returning the empty string.
                if (mUUID.equals("")) {
                    file.delete();
                }
            }
        } catch (Exception exp) {
            // Any failure is logged, and the method returns whatever mUUID holds. If that is still
            // null, the next call tries again.
            exp.printStackTrace();
        }

        return mUUID;
    }

    /**
     * apkPath is used unchanged as the path of a content URI whose authority is the package name
     * followed by ApkProvider.AUTHORITY_SUFFIX.
     */
    public static void updateAppApk(String apkPath){
        Context context = Cocos2dxActivity.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file uri may not leave the app, so the installer reads the file through ApkProvider.
        Uri apk = new Uri.Builder().scheme("content").authority(context.getPackageName() + ApkProvider.AUTHORITY_SUFFIX).path(apkPath).build();
        intent.setDataAndType(apk, "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task. The read grant lets the installer open
        // the content URI without holding a permission of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
