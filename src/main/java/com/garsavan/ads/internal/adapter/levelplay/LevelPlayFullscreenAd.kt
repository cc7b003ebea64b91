/*
 * Wraps a LevelPlay interstitial or rewarded ad whose object is rebuilt on each load. startLoad
 * picks the floor, builds the ad for the format with that floor, attaches the shared listener and
 * starts loading. The listener passes on a loaded ad's country and reports the outcome to
 * FullscreenAd.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.app.Activity
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

/**
 * A LevelPlay interstitial or rewarded ad. LevelPlay takes the bid floor when the ad object is
 * built, so each load builds a new one with the current floor (the override, when set).
 */
internal class LevelPlayFullscreenAd(
    adUnitId: String,
    private val adFormatType: GarsavanAdFormatType,
    private val onCountryCodeReceived: (String) -> Unit,
) : FullscreenAd(adUnitId) {

    private val listener = object : LevelPlayInterstitialAdListener, LevelPlayRewardedAdListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            // The country, when the ad info has one, is passed on before the load result is
            // reported.
            adInfo.country?.let(onCountryCodeReceived)
            onLoadResult(true)
        }
        override fun onAdLoadFailed(error: LevelPlayAdError) = onLoadResult(false)
        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) = Unit
        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) = Unit
        override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) = Unit
    }

    /**
     * Replaced on every load and read by isReady and show, hence volatile; only the field for this
     * instance's format is ever set.
     */
    @Volatile
    private var interstitial: LevelPlayInterstitialAd? = null

    @Volatile
    private var rewarded: LevelPlayRewardedAd? = null

    override fun isReady(): Boolean = interstitial?.isAdReady() ?: rewarded?.isAdReady() ?: false

    override fun startLoad() {
        // The override wins when present: bidFloor 0.5 with override 2.0 loads at 2.0, and with no
        // override at 0.5.
        val floor = overrideBidFloor ?: bidFloor
        when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitial = LevelPlayInterstitialAd(
                adUnitId, LevelPlayInterstitialAd.Config.Builder().setBidFloor(floor).build()
            ).apply { setListener(listener); loadAd() }
            GarsavanAdFormatType.REWARD -> rewarded = LevelPlayRewardedAd(
                adUnitId, LevelPlayRewardedAd.Config.Builder().setBidFloor(floor).build()
            ).apply { setListener(listener); loadAd() }
        }
    }

    override fun show(activity: Activity) {
        interstitial?.showAd(activity)
        rewarded?.showAd(activity)
    }
}
