// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt here): the listener and ad types
// the Garsavan SDK uses.
package com.applovin.mediation

/**
 * This stub holds only the ad unit id, while AppLovin's MaxAd exposes many more getters.
 */
interface MaxAd {
    val adUnitId: String
}

interface MaxError {
    val message: String
}

interface MaxReward

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}
