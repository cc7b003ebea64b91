// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt here): a load always fills and a
// show completes, each asynchronously on the main looper; a shown ad is no longer ready.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

open class MaxFullscreenAdStandIn internal constructor(override val adUnitId: String) : MaxAd {
    private val mainHandler = Handler(Looper.getMainLooper())
    internal var adListener: MaxAdListener? = null
    private val extraParameters = mutableMapOf<String, String>()

    @Volatile
    var isReady: Boolean = false
        private set

    fun setExtraParameter(key: String, value: String) {
        extraParameters[key] = value
    }

    fun loadAd() {
        mainHandler.post {
            isReady = true
            adListener?.onAdLoaded(this)
        }
    }

    /**
     * The activity is ignored in this stub. AppLovin displays the ad over it and calls onAdHidden
     * only once the user closes the ad.
     */
    fun showAd(activity: Activity) {
        val wasReady = isReady
        isReady = false
        mainHandler.post {
            val listener = adListener
            if (!wasReady) {
                listener?.onAdDisplayFailed(this, object : MaxError { override val message = "Ad not ready" })
                return@post
            }
            listener?.onAdDisplayed(this)
            if (listener is MaxRewardedAdListener) listener.onUserRewarded(this, object : MaxReward {})
            listener?.onAdHidden(this)
        }
    }
}

class MaxInterstitialAd(adUnitId: String, context: Context) : MaxFullscreenAdStandIn(adUnitId) {
    fun setListener(listener: MaxAdListener) {
        adListener = listener
    }
}

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAdStandIn(adUnitId) {
    fun setListener(listener: MaxRewardedAdListener) {
        adListener = listener
    }

    companion object {
        @JvmStatic
        fun getInstance(adUnitId: String, context: Context): MaxRewardedAd = MaxRewardedAd(adUnitId)
    }
}
