/*
 * Routes public ad calls to one FullscreenAdLoader per format and gates every call on servesAds.
 * init runs in scope: it records from the Init result whether preloading is off, starts the
 * mediation SDK, and then launches the configuration cache refresh separately. load, isReady and
 * show check servesAds on every call, so a later change in holdout state or preloadingDisabled
 * takes effect at once.
 */
package com.garsavan.ads.internal

import android.app.Activity
import android.content.Context
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class GarsavanAdsImpl(
    private val context: Context,
    private val applovinFunctions: GarsavanApplovinFunctions,
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val mediationInitializer: MediationInitializer,
    private val fullscreenAdapter: FullscreenAdapter,
    private val interstitialAdLoader: FullscreenAdLoader,
    private val rewardedAdLoader: FullscreenAdLoader,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val configRepository: ConfigRepository,
    private val mediationInfo: GarsavanMediationInfo,
) : GarsavanAdsInternal {

    /**
     * Written by init on a scope coroutine and read from the caller's thread, hence volatile. It
     * is false until init runs, so calls made before then are gated only by holdout.
     */
    @Volatile
    private var preloadingDisabled = false

    // Holdout users, and a start that had no Init at all, get no ads.
    private val servesAds: Boolean get() = !preloadingDisabled && !configRepository.isHoldout

    /**
     * Initializes the mediation SDK, then starts the background refresh that fetches the strategy.
     */
    override fun init(result: Result<ConfigInitResult>, effectiveUserId: String): Job = scope.launch {
        // A failed Init result, or a missing flag, disables preloading: getOrNull gives null and
        // the elvis falls back to true.
        preloadingDisabled = result.getOrNull()?.shouldDisablePreloading ?: true
        try {
            mediationInitializer.init()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels. Any other failure is only
            // logged, and the cache refresh below still starts.
            throw e
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "${mediationInfo.mediationType} initialization failed: ${e.message}", e, remote = true)
        }
        // Launched on scope rather than as a child of this coroutine, so the returned job
        // completes without waiting for the refresh.
        scope.launch { configRepository.refreshCache() }
    }

    override fun load(format: GarsavanAdFormatType, adUnitId: String, onLoaded: (() -> Unit)?) {
        if (!servesAds) {
            GarsavanLogger.info(TAG, "No ads are served to this user; $format not loaded")
            return
        }
        loaderFor(format).load(adUnitId, onLoaded)
    }

    override fun isReady(format: GarsavanAdFormatType): Boolean = servesAds && loaderFor(format).isReady()

    /**
     * With no activity given, falls back to DependencyContainer.currentActivityProvider; if that
     * is null or returns null, the loader gets null and returns false.
     */
    override fun show(format: GarsavanAdFormatType, activity: Activity?): Boolean =
        servesAds && loaderFor(format).show(activity ?: DependencyContainer.currentActivityProvider?.invoke())

    private fun loaderFor(format: GarsavanAdFormatType): FullscreenAdLoader = when (format) {
        GarsavanAdFormatType.INTER -> interstitialAdLoader
        GarsavanAdFormatType.REWARD -> rewardedAdLoader
    }

    private companion object {
        const val TAG = "GarsavanAds"
    }
}
