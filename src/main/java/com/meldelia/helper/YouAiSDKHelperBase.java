/*
 * Static helpers for a game SDK bridge. logincheck sends login details to a server URL on a worker
 * thread, shows a progress dialog meanwhile and reports the result on the UI thread. parseParams
 * turns a flat JSON object string into a Bundle of strings. Each submit*Helper and
 * paySuccessHelper parses its JSON parameter string with parseParams and passes the named fields
 * to the given SdkStatListener, but only when the role info is non-null.
 */
package com.meldelia.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.meldelia.sdkstat.SdkStatListener;
import com.meldelia.sdkstat.SdkStatRoleInfo;
import com.meldelia.utils.HttpHelper;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouAiSDKHelperBase {

	/**
	 * Both callbacks run on the UI thread through runOnUiThread; onFinish gets the server's openId
	 * as userId, its serverSign and userType, and the timestamp that was sent.
	 */
	public interface LoginCheckListner {
		void onFinish(String userId, String sign, int userType, String timeStamp);

		void onFailed(String reason);
	}
	/**
	 * These public static strings are read each time logincheck shows its dialog, so changing them
	 * affects later calls.
	 */
	public static String sLoadTip = "Data loading...Please wait";
	public static String sLoadTipTitle = "verify account";
	/**
	 * loginUrl must contain the literal text "$jsonData"; without it, replace leaves the URL
	 * unchanged and the login data is never sent.
	 */
	public static void logincheck(final Activity sActivity, final String loginUrl, final String openId, final String sign,
			final String other, final String channelId, final int userType, final String ver, final LoginCheckListner listner) {
		Log.d("youaisdk", "logincheck");
		final ProgressDialog proDialog = ProgressDialog.show(sActivity, sLoadTipTitle,
				sLoadTip);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Seconds, not milliseconds: 1234567890 ms becomes "1234567".
				final String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
				JSONObject jsonData = new JSONObject();
				try {
					jsonData.put("channelSimpleName", channelId);
					jsonData.put("channelKey", channelId);
					jsonData.put("timestamp", timeStamp);
					jsonData.put("var", ver);
					jsonData.put("userType", userType);
					jsonData.put("sign", sign);
					jsonData.put("openId", openId);
					jsonData.put("other", other);
					// URL-encoding lets the JSON text travel in a query string; braces and quotes
					// become percent escapes and spaces become '+'.
					String encodeJsonData = URLEncoder.encode(jsonData.toString(),
							"UTF-8");

					String url = loginUrl.replace("$jsonData", encodeJsonData);
					String response = HttpHelper.doGet(url);

					// A failed request, a reply that is not JSON, or a missing returnCode,
					// userType, serverSign or openId throws, and the catch below reports "unknown
					// error".
					final JSONObject data = new JSONObject(response);
					final int returnCode = data.getInt("returnCode");
					// Only returnCode 1 counts as success; any other value goes to onFailed with
					// the server's "msg".
					if (returnCode == 1) {
						final int resultUserType = data.getInt("userType");
						final String serverSign = data.getString("serverSign");
						final String resultOpenId = data.getString("openId");
						sActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								listner.onFinish(resultOpenId, serverSign, resultUserType, timeStamp);
							}
						});

					} else {
						sActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									// If the reply has no "msg", the JSONException is printed and
									// the listener gets no callback.
									listner.onFailed(data.getString("msg"));
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						});
					}
				} catch (Exception e) {
					sActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							listner.onFailed("unknown error");
						}
					});
				}
				// The catch does not rethrow, so the dialog is dismissed on both the success and
				// failure paths, after the callback has been posted.
				proDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Returns null for malformed JSON and an empty Bundle for "{}". getString turns non-string
	 * values into text, so {"n":5} stores "5" and a nested object stores its JSON text, which the
	 * item helpers parse again.
	 */
	public static Bundle parseParams(String paramString){
		Bundle dataPkg = null;
		try {
			JSONObject paramJsonObj = new JSONObject(paramString);
			dataPkg = new Bundle();
			JSONArray jsonNames = paramJsonObj.names();
			// names() is null for an empty object, which gives an empty Bundle.
			int length = jsonNames == null ? 0 : jsonNames.length();
			for (int i = 0; i < length; i++) {
				String name = jsonNames.getString(i);
				String value = paramJsonObj.getString(name);
				dataPkg.putString(name, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return dataPkg;
	}

	/**
	 * paramString must be a valid JSON object, because the returned Bundle is used without a null
	 * check; a missing key passes null to the listener.
	 */
	public static void paySuccessHelper(final Activity activity,SdkStatListener sSdkStatListener,SdkStatRoleInfo sSdkStatRoleInfo,
								 String paramString) {
		Log.d("youaisdk", "paySuccess");
		Bundle paramBundle = parseParams(paramString);
		String orderId = paramBundle.getString("orderId");
		String payAmount = paramBundle.getString("payAmount");
		if (sSdkStatRoleInfo != null) {
			Log.d("youaisdk", "sSdkStatListener  paySuccess start  ");
			sSdkStatListener.paySuccess(activity,sSdkStatRoleInfo, orderId, payAmount);
		} else {
			Log.d("youaisdk", "sSdkStatRoleInfo is null ");
		}
	}

	/**
	 * Reads "amount", "coinType" and "number" and passes them on as strings.
	 */
	public static void submitPayForCoinsHelper(SdkStatListener sSdkStatListener,SdkStatRoleInfo sSdkStatRoleInfo,
									String paramString) {
		Log.d("youaisdk", "submitPayForCoinsHelper");
		Bundle paramBundle = parseParams(paramString);
		String amount = paramBundle.getString("amount");
		String coinType = paramBundle.getString("coinType");
		String number = paramBundle.getString("number");
		if (sSdkStatRoleInfo != null) {
			sSdkStatListener.payForCoins(sSdkStatRoleInfo, amount, coinType, number);
		} else {
			Log.d("youaisdk", "sSdkStatRoleInfo is null ");
		}
	}

	/**
	 * Same pattern as the gain helper, but uses "destination" in place of "source".
	 */
	public static void submitConsumeCoinsHelper(SdkStatListener sSdkStatListener,SdkStatRoleInfo sSdkStatRoleInfo,
									   String paramString) {
		Log.d("youaisdk", "submitConsumeCoinsHelper");
		Bundle paramBundle = parseParams(paramString);
		String destination = paramBundle.getString("destination");
		String coinType = paramBundle.getString("coinType");
		String num = paramBundle.getString("number");
		if (sSdkStatRoleInfo != null) {
			sSdkStatListener.consumeCoins(sSdkStatRoleInfo, destination, coinType,
					num);
		} else {
			Log.d("youaisdk", "sSdkStatRoleInfo is null ");
		}
	}

	public static void submitGainCoinsHelper(SdkStatListener sSdkStatListener,SdkStatRoleInfo sSdkStatRoleInfo,
								  String paramString) {
		Log.d("youaisdk", "submitGainCoinsHelper");
		Bundle paramBundle = parseParams(paramString);
		String source = paramBundle.getString("source");
		String coinType = paramBundle.getString("coinType");
		String num = paramBundle.getString("number");
		if (sSdkStatRoleInfo != null) {
			sSdkStatListener.gainCoins(sSdkStatRoleInfo, source, coinType,
					num);
		} else {
			Log.d("youaisdk", "sSdkStatRoleInfo is null ");
		}
	}
	/**
	 * "itemList" holds a second JSON object that maps each item to its count. For example,
	 * {"source":"shop","itemList":{"sword":2,"gem":5}} makes two gainItems calls with "2" and "5".
	 * The calls follow the Bundle's key order, not the JSON order.
	 */
	public static void submitGainItemsHelper(SdkStatListener sSdkStatListener,SdkStatRoleInfo sSdkStatRoleInfo,
								  String paramString) {
		Log.d("youaisdk", "submitGainItemsHelper");
		Bundle paramBundle = parseParams(paramString);
		String source = paramBundle.getString("source");
		String itemList = paramBundle.getString("itemList");
		if (sSdkStatRoleInfo != null) {
			Bundle itemsBundle = parseParams(itemList);
			Set<String> items = itemsBundle.keySet();
			Iterator<String> iterator = items.iterator();
			String item;
			while (iterator.hasNext()) {
				item = iterator.next();
				// parseParams already stored every value as a String, so valueOf only guards
				// against a null value.
				sSdkStatListener.gainItems(sSdkStatRoleInfo, source, item, String.valueOf(itemsBundle.get(item)));
			}
		} else {
			Log.d("youaisdk", "sSdkStatRoleInfo is null ");
		}
	}
	/**
	 * Same as submitGainItemsHelper but calls useItems, once per item, with "destination".
	 */
	public static void submitUseItemsHelper(SdkStatListener sSdkStatListener,SdkStatRoleInfo sSdkStatRoleInfo,
								  String paramString) {
		Log.d("youaisdk", "submitUseItemsHelper");
		Bundle paramBundle = parseParams(paramString);
		String destination = paramBundle.getString("destination");
		String itemList = paramBundle.getString("itemList");
		if (sSdkStatRoleInfo != null) {
			Bundle itemsBundle = parseParams(itemList);
			Set<String> items = itemsBundle.keySet();
			Iterator<String> iterator = items.iterator();
			String item;
			while (iterator.hasNext()) {
				item = iterator.next();
				sSdkStatListener.useItems(sSdkStatRoleInfo, destination, item, String.valueOf(itemsBundle.get(item)));
			}
		} else {
			Log.d("youaisdk", "sSdkStatRoleInfo is null ");
		}
	}
	/**
	 * Passes only the "mission" name.
	 */
	public static void submitStartActivityHelper(SdkStatListener sSdkStatListener,SdkStatRoleInfo sSdkStatRoleInfo,
								      String paramString) {
		Log.d("youaisdk", "submitStartActivityHelper");
		Bundle paramBundle = parseParams(paramString);
		String mission = paramBundle.getString("mission");
		if (sSdkStatRoleInfo != null) {
			sSdkStatListener.startActivity(sSdkStatRoleInfo, mission);
		} else {
			Log.d("youaisdk", "sSdkStatRoleInfo is null ");
		}
	}
	/**
	 * "passed" and "duration" are passed as the raw strings from the JSON and are not parsed.
	 */
	public static void submitFinishActivityHelper(SdkStatListener sSdkStatListener,SdkStatRoleInfo sSdkStatRoleInfo,
								       String paramString) {
		Log.d("youaisdk", "submitFinishActivityHelper");
		Bundle paramBundle = parseParams(paramString);
		String mission = paramBundle.getString("mission");
		String passed = paramBundle.getString("passed");
		String duration = paramBundle.getString("duration");
		if (sSdkStatRoleInfo != null) {
			sSdkStatListener.finishActivity(sSdkStatRoleInfo, mission, passed,
					duration);
		} else {
			Log.d("youaisdk", "sSdkStatRoleInfo is null ");
		}
	}
}
