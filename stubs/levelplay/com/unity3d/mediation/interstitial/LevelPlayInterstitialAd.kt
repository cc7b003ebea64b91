// Stand-in for the LevelPlay SDK (an ad service, not rebuilt here): the interstitial ad.
package com.unity3d.mediation.interstitial

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayFullscreenAdStandIn

interface LevelPlayInterstitialAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    /**
     * This stub never calls this, since its loads always fill; the real SDK reports failed loads
     * here.
     */
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
}

class LevelPlayInterstitialAd(adUnitId: String, config: Config) : LevelPlayFullscreenAdStandIn(adUnitId, config.bidFloor) {
    private var listener: LevelPlayInterstitialAdListener? = null

    fun setListener(listener: LevelPlayInterstitialAdListener) {
        this.listener = listener
    }

    override fun onLoaded(adInfo: LevelPlayAdInfo) { listener?.onAdLoaded(adInfo) }
    override fun onDisplayed(adInfo: LevelPlayAdInfo) { listener?.onAdDisplayed(adInfo) }
    override fun onDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) { listener?.onAdDisplayFailed(error, adInfo) }

    class Config private constructor(val bidFloor: Double?) {
        class Builder {
            private var bidFloor: Double? = null

            fun setBidFloor(bidFloor: Double): Builder = apply { this.bidFloor = bidFloor }

            fun build(): Config = Config(bidFloor)
        }
    }
}
