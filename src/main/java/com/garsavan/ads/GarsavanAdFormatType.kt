/*
 * The two fullscreen formats; GarsavanAdsImpl maps INTER to the interstitial loader and REWARD to
 * the rewarded loader.
 */
package com.garsavan.ads

public enum class GarsavanAdFormatType { INTER, REWARD }
