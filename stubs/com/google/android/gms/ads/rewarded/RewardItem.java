/*
 * Stand-in for Google Mobile Ads (an ad service is not rebuilt here): the reward a viewer earned.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
