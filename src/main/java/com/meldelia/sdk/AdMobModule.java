/*
 * Shows Google rewarded video ads for Lua game code and reports each outcome to a Lua function
 * identified by an integer handle. The map it passes has a "state" key of loading, loaderror,
 * showerror, true or close. initSDK must run first: it stores the activity that every other method
 * uses, then starts the Mobile Ads SDK, whose completion preloads one ad. watchAdmob shows that
 * preloaded ad if it is ready, otherwise it loads a one-off ad and shows it when it arrives.
 * Closing any shown ad starts the next preload.
 */
package com.meldelia.sdk;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.meldelia.lua.Cocos2dxLuaJavaBridgeEx;

import java.util.HashMap;
import java.util.Map;

public class AdMobModule {
    /**
     * Static, so the load and show callbacks and every AdMobModule instance use the same activity;
     * it is null until initSDK runs.
     */
    public static Activity sActivity;
    /**
     * True while the preload in initRewardedAd is in flight. It is static, so it is shared across
     * instances. It blocks a second preload and makes watchAdmob answer "loading" instead of
     * starting its own request; the one-off load in watchAdmob never sets it.
     */
    private static boolean sloading;

    private final String rewardedAdID;
    /**
     * Holds the preloaded ad only once it has finished loading; it is null while a preload is
     * pending or after one has failed.
     */
    private RewardedAd rewardedAd = null;

    public AdMobModule() {
        rewardedAdID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    }

    public void initSDK(Activity activity) {
        sloading = false;
        sActivity = activity;
        initMobileAds();
    }
    public void initMobileAds() {
        MobileAds.initialize(sActivity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String,AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for(String adapterClass : statusMap.keySet()){
                    AdapterStatus status = statusMap.get(adapterClass);
                    status.getInitializationState();
                }
                // Preloading starts only from the initialization listener, so the first ad request
                // is made after the SDK has finished initializing.
                initRewardedAd();
            }
        });
    }

    public void initRewardedAd(){
        // Returns at once if a preload is already running, so repeated calls, such as one per
        // closed ad, never stack requests.
        if(sloading){
            return;
        }
        sloading = true;
        // This assigns the field, not the local declared below, so watchAdmob cannot show the
        // previous, already used ad while the new one loads.
        rewardedAd = null;
        final RewardedAd rewardedAd = new RewardedAd(sActivity,rewardedAdID);
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                sloading = false;
                // The ad is published to the field only after it has loaded. On failure the field
                // stays null, so the next watchAdmob falls through to a one-off load.
                AdMobModule.this.rewardedAd = rewardedAd;
            }
            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                sloading = false;
            }
        };
        AdRequest adRequest = new AdRequest.Builder().build();
        rewardedAd.loadAd(adRequest,adLoadCallback);
    }

    public void watchAdmob(final int watchAdmobCallBack) {
        // The work is posted to the activity's UI thread, so the caller returns at once and the
        // Lua callback fires later.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(rewardedAd != null && rewardedAd.isLoaded()){
                    showRewardedAd(rewardedAd,watchAdmobCallBack);
                }else{
                    // A preload is pending, so Lua is told "loading" and has to ask again later;
                    // no second request is started.
                    if(sloading){
                        HashMap<String,String> map = new HashMap<String,String>();
                        map.put("state","loading");
                        Cocos2dxLuaJavaBridgeEx.callLuaFunctionWithSet(watchAdmobCallBack, map, false);
                        return;
                    }

                    // There is no preloaded ad and none is loading, for example because the
                    // preload failed. A separate ad is loaded for this call only; it is shown as
                    // soon as it arrives and is never stored in the field.
                    final RewardedAd rewardedAd = new RewardedAd(sActivity,rewardedAdID);
                    RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                        @Override
                        public void onRewardedAdLoaded() {
                            showRewardedAd(rewardedAd,watchAdmobCallBack);
                        }
                        @Override
                        public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                            String errorMsg = loadAdError.getMessage();
                            HashMap<String,String> map = new HashMap<String,String>();
                            map.put("errorMessage",errorMsg);
                            map.put("state","loaderror");
                            Cocos2dxLuaJavaBridgeEx.callLuaFunctionWithSet(watchAdmobCallBack, map, false);
                        }
                    };
                    AdRequest adRequest = new AdRequest.Builder().build();
                    rewardedAd.loadAd(adRequest,adLoadCallback);
                }
            }
        });
    }
    /**
     * Shows the given ad and turns its callbacks into Lua calls. Lua gets "true" when the reward
     * is earned and "close" when the ad is dismissed, so a viewer who quits early sees only
     * "close". Closing also calls initRewardedAd, so a fresh ad starts preloading.
     */
    public void showRewardedAd(final RewardedAd rewardedAd,final int watchAdmobCallBack) {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardedAdCallback adCallback = new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                    }
                    @Override
                    public void onRewardedAdClosed() {
                        HashMap<String,String> map = new HashMap<String,String>();
                        map.put("state","close");
                        Cocos2dxLuaJavaBridgeEx.callLuaFunctionWithSet(watchAdmobCallBack, map, false);
                        initRewardedAd();
                    }
                    @Override
                    public void onUserEarnedReward(RewardItem reward) {
                        HashMap<String,String> map = new HashMap<String,String>();
                        map.put("state","true");
                        Cocos2dxLuaJavaBridgeEx.callLuaFunctionWithSet(watchAdmobCallBack, map, false);
                    }
                    @Override
                    public void onRewardedAdFailedToShow(AdError adError) {
                        String errorMsg = adError.getMessage();
                        HashMap<String,String> map = new HashMap<String,String>();
                        map.put("errorMessage",errorMsg);
                        // After a failed show no new preload starts, and the field keeps the same
                        // ad.
                        map.put("state","showerror");
                        Cocos2dxLuaJavaBridgeEx.callLuaFunctionWithSet(watchAdmobCallBack, map, false);
                    }
                };
                rewardedAd.show(sActivity,adCallback);
            }
        });
    }
}
