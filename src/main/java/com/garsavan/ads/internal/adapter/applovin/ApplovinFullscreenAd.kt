/*
 * Wraps one MAX interstitial or rewarded ad: the constructor creates only the object for the given
 * format, and each method acts on whichever of the two exists. A single listener serves both,
 * turning load success or failure into FullscreenAd's load result and ignoring display and reward
 * events.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.adapter.FullscreenAd

/**
 * A MAX interstitial or rewarded ad. An override bid floor goes to MAX as the extra parameter
 * named by the mediation settings' override key.
 */
internal class ApplovinFullscreenAd(
    adUnitId: String,
    adFormatType: GarsavanAdFormatType,
    context: Context,
    private val overrideKey: () -> String?,
) : FullscreenAd(adUnitId) {

    /**
     * MaxRewardedAdListener extends the plain ad listener type, so this one object can be given to
     * both ad kinds.
     */
    private val listener = object : MaxRewardedAdListener {
        override fun onAdLoaded(ad: MaxAd) = onLoadResult(true)
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) = onLoadResult(false)
        override fun onAdDisplayed(ad: MaxAd) = Unit
        override fun onAdHidden(ad: MaxAd) = Unit
        override fun onAdClicked(ad: MaxAd) = Unit
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = Unit
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) = Unit
    }

    private val interstitial = if (adFormatType == GarsavanAdFormatType.INTER) {
        MaxInterstitialAd(adUnitId, context).apply { setListener(listener) }
    } else null

    private val rewarded = if (adFormatType == GarsavanAdFormatType.REWARD) {
        MaxRewardedAd.getInstance(adUnitId, context).apply { setListener(listener) }
    } else null

    /**
     * Exactly one of the two objects is built for a format, so this reads that one's isReady.
     */
    override fun isReady(): Boolean = interstitial?.isReady ?: rewarded?.isReady ?: false

    override fun startLoad() {
        overrideKey()?.let { key ->
            val value = overrideBidFloor?.toString().orEmpty()
            interstitial?.setExtraParameter(key, value)
            rewarded?.setExtraParameter(key, value)
        }
        interstitial?.loadAd()
        rewarded?.loadAd()
    }

    override fun show(activity: Activity) {
        interstitial?.showAd(activity)
        rewarded?.showAd(activity)
    }
}
