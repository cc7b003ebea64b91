// Stand-in for the LevelPlay SDK (an ad service, not rebuilt here): the part its interstitial and
// rewarded ads share. A load always fills and a show completes, each asynchronously on the main
// looper; a shown ad is no longer ready.
package com.unity3d.mediation

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.Locale

abstract class LevelPlayFullscreenAdStandIn(val adUnitId: String, private val bidFloor: Double?) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var ready = false

    protected abstract fun onLoaded(adInfo: LevelPlayAdInfo)
    protected abstract fun onDisplayed(adInfo: LevelPlayAdInfo)
    protected abstract fun onDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)

    fun isAdReady(): Boolean = ready

    /**
     * Every load fills at once without a request, so unlike the real SDK a load never fails and
     * bidFloor has no effect.
     */
    fun loadAd() {
        mainHandler.post {
            ready = true
            onLoaded(adInfo())
        }
    }

    fun showAd(activity: Activity) {
        val wasReady = ready
        ready = false
        mainHandler.post {
            if (!wasReady) {
                onDisplayFailed(LevelPlayAdError(adUnitId, "Ad not ready"), adInfo())
                return@post
            }
            onDisplayed(adInfo())
        }
    }

    private fun adInfo() = LevelPlayAdInfo(adUnitId, Locale.getDefault().country)
}
