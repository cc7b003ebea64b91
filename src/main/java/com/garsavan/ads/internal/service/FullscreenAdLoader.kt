/*
 * Ties one ad format to the shared FullscreenAdapter. load starts the adapter's loading for the
 * format and, when a callback is given, awaits a loaded ad in scope and posts the callback through
 * a handler created at call time. show takes the adapter's loaded ad, shows it and tells the
 * adapter it was shown. Every load call the adapter makes comes back through trackAdSequentialCall
 * and is logged as an ad_sequential_call event.
 */
package com.garsavan.ads.internal.service

import android.app.Activity
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads and shows one fullscreen format, and reports each sequential load call as an event.
 */
internal class FullscreenAdLoader(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val adFormatType: GarsavanAdFormatType,
    private val countryCode: () -> String?,
    private val mediatorBundleId: String,
    private val configRepository: ConfigRepository,
) {
    fun load(adUnitId: String, onLoaded: (() -> Unit)?) {
        fullscreenAdapter.startLoading(adFormatType, adUnitId, ::trackAdSequentialCall)
        if (onLoaded == null) return
        val mainHandler = AndroidHandler.createHandler()
        scope.launch {
            // A failed or cancelled wait is swallowed by runCatching, so onLoaded never runs in
            // that case.
            runCatching { fullscreenAdapter.awaitLoadedAd(adFormatType) }
                .onSuccess { mainHandler.post(onLoaded) }
        }
    }

    fun isReady(): Boolean = fullscreenAdapter.hasLoadedAd(adFormatType)

    fun show(activity: Activity?): Boolean {
        val ad = fullscreenAdapter.getLoadedAd(adFormatType) ?: return false
        // With no activity, nothing is shown, onAdShown is not called and the result is false.
        if (activity == null) {
            GarsavanLogger.warn(TAG, "No activity to show the $adFormatType ad in")
            return false
        }
        ad.show(activity)
        fullscreenAdapter.onAdShown(adFormatType)
        return true
    }

    private fun trackAdSequentialCall(ad: GarsavanAdInternal, format: GarsavanAdFormatType, isRequeue: Boolean, adLoadId: String) {
        scope.launch {
            // Logged in scope so the tracking callback returns at once; requestId and countryCode
            // are read when the coroutine runs, not when the call was made.
            eventRepository.logEvent(
                "ad_sequential_call",
                mapOf(
                    "adUnitId" to ad.adUnitId,
                    "adFormat" to format.name,
                    "bidFloor" to ad.bidFloor,
                    "overrideBidFloor" to ad.overrideBidFloor,
                    "isRequeue" to isRequeue,
                    "adLoadId" to adLoadId,
                    "requestId" to configRepository.requestId,
                    "countryCode" to countryCode(),
                    "mediator" to mediatorBundleId,
                )
            )
        }
    }

    private companion object {
        const val TAG = "FullscreenAdLoader"
    }
}
