/*
 * Keeps two ad-loading loops running for each ad format, each parked after a successful load until
 * the ad is shown. One loop keeps loading the single elected fallback unit. The other walks the
 * remaining units from highest bid floor down. startLoading builds the per-format state and both
 * jobs. The loops store their ads in that state and emit on a shared signal, and getLoadedAd and
 * awaitLoadedAd read from it, preferring the high-CPM ad. onAdShown wakes both parked loops, and
 * stopLoading removes the state, cancels the jobs and wakes any waiters.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor
) : LoadingStrategy {

    /**
     * Shared by every format but keyed by format; only the high-CPM waterfall records attempts in
     * it and resets it.
     */
    private val cooldownTracker = CooldownTracker()
    /**
     * A key's presence means loading has started for that format; both loops return once their
     * format's entry is gone, and the map itself is the lock in startLoading.
     */
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()
    /**
     * Each signal is created with replay = 1, so a caller of awaitLoadedAd that subscribes after a
     * load still receives the last emission and re-reads the state.
     */
    private val adLoadedSignals = ConcurrentHashMap<GarsavanAdFormatType, MutableSharedFlow<Unit>>()
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()

    /**
     * One per started format; its adLoadId stays fixed for the format's whole life and is passed
     * to every load by both loops.
     */
    private class FormatState(
        val adLoadId: String,
        val fallbackJob: Job,
        val highCpmJob: Job
    ) {
        // @Volatile makes each loop's write visible to hasLoadedAd and getLoadedAd readers on
        // other threads; null means that loop has no ad waiting to be shown.
        @Volatile var loadedFallbackAd: FullscreenAd? = null
        @Volatile var loadedHighCpmAd: FullscreenAd? = null
        // Holds a loop's continuation while it is parked in awaitAdShown; getAndSet(null) by both
        // onAdShown and awaitAdShown means it is resumed at most once.
        val fallbackShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)
        val highCpmShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)
    }

    override fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, isRequeue: Boolean, adLoadId: String) -> Unit
    ) {
        // The lock makes the check and the insert one step, so two concurrent calls for one format
        // cannot create two pairs of loops.
        synchronized(formatStates) {
            if (formatStates.containsKey(adFormatType)) {
                GarsavanLogger.info(TAG, "Loading already started for $adFormatType, skipping")
                return
            }

            GarsavanLogger.info(TAG, "Starting continuous loading for $adFormatType")

            val adLoadId = adInstanceManager.newAdLoadId()

            publisherAdUnitIds[adFormatType] = publisherAdUnitId

            val signal = MutableSharedFlow<Unit>(replay = 1)
            adLoadedSignals[adFormatType] = signal
            val onAdLoaded: () -> Unit = { signal.tryEmit(Unit) }

            // Started only once the state is stored: a loop that finds no state ends at once.
            val fallbackJob = scope.launch(start = CoroutineStart.LAZY) {
                runFallbackLoop(adFormatType, publisherAdUnitId, trackAdSequentialCall, onAdLoaded)
            }

            val highCpmJob = scope.launch(start = CoroutineStart.LAZY) {
                runHighCpmLoop(adFormatType, publisherAdUnitId, trackAdSequentialCall, onAdLoaded)
            }

            formatStates[adFormatType] = FormatState(adLoadId, fallbackJob, highCpmJob)
            fallbackJob.start()
            highCpmJob.start()
        }
    }

    override fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean {
        val state = formatStates[adFormatType] ?: return false
        return state.loadedHighCpmAd?.isReady() == true ||
            state.loadedFallbackAd?.isReady() == true
    }

    override fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        val state = formatStates[adFormatType] ?: return null
        // Both ads ready returns the high-CPM one; an ad stored but no longer ready is passed
        // over.
        state.loadedHighCpmAd?.takeIf { it.isReady() }?.let { return it }
        state.loadedFallbackAd?.takeIf { it.isReady() }?.let { return it }
        return null
    }

    /**
     * A ready ad returns at once; otherwise this suspends, and it throws if loading was never
     * started or is stopped while waiting.
     */
    override suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd {
        getLoadedAd(adFormatType)?.let { return it }

        val signal = adLoadedSignals[adFormatType]
            ?: throw IllegalStateException("Loading not started for $adFormatType")

        // The signal carries no ad, so each emission re-reads the current state; filterNotNull
        // skips signals whose ad is no longer ready. stopLoading emits once more so a waiter
        // throws instead of waiting forever.
        return signal
            .map {
                check(formatStates.containsKey(adFormatType)) { "Loading stopped for $adFormatType" }
                getLoadedAd(adFormatType)
            }
            .filterNotNull()
            .first()
    }

    /**
     * Both loops are resumed, not only the one whose ad was shown, and each clears its slot and
     * starts a new cycle; a loop that is not parked has a null slot and is not touched here.
     */
    override fun onAdShown(adFormatType: GarsavanAdFormatType) {
        val state = formatStates[adFormatType] ?: return

        GarsavanLogger.info(TAG, "Ad shown for $adFormatType, signaling both loops")

        state.fallbackShowContinuation.getAndSet(null)?.resume(Unit)
        state.highCpmShowContinuation.getAndSet(null)?.resume(Unit)
    }

    override fun stopLoading(adFormatType: GarsavanAdFormatType) {
        // Removing first makes the loops' state checks return and makes the check inside
        // awaitLoadedAd fail on the final emission below.
        val state = formatStates.remove(adFormatType) ?: return

        GarsavanLogger.info(TAG, "Stopping loading for $adFormatType")

        state.fallbackJob.cancel()
        state.highCpmJob.cancel()

        adLoadedSignals.remove(adFormatType)?.tryEmit(Unit)
        publisherAdUnitIds.remove(adFormatType)
    }

    override fun stopAll() {
        GarsavanLogger.info(TAG, "Stopping all loading")

        // The keys are copied first because stopLoading removes entries from the map being
        // iterated.
        val formatTypes = formatStates.keys.toList()
        formatTypes.forEach { stopLoading(it) }
    }

    private suspend fun runFallbackLoop(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, isRequeue: Boolean, adLoadId: String) -> Unit,
        onAdLoaded: () -> Unit
    ) {
        // Each loop owns its backoff, so failures in one loop do not lengthen the other's delays.
        val backoff = BackoffManager()

        // Job cancellation from stopLoading surfaces as CancellationException at suspension points
        // such as delay; it is rethrown below so the generic catch cannot swallow it.
        while (scope.isActive) {
            try {
                connectivityMonitor.awaitConnected()

                val adLoadId = formatStates[adFormatType]?.adLoadId ?: return

                val strategy = configRepository.strategy
                val config = strategy?.configFor(adFormatType)
                val adUnits = config?.adUnits.orEmpty()

                // Uses the same election as the high-CPM loop, which excludes the elected unit, so
                // both loops do not load it when they read the same config.
                val elected = electFallback(adUnits, publisherAdUnitId)
                val fallbackAdUnit = if (elected.overrideBidFloor != null) {
                    GarsavanLogger.info(TAG, "Skipping overrideBidFloor for fallback ${elected.adUnitId} — not allowed for fallback loading")
                    elected.copy(overrideBidFloor = null)
                } else {
                    elected
                }

                val ad = loadAdUnit(
                    fallbackAdUnit, adFormatType, adLoadId,
                    strategy?.requestId.orEmpty(), trackAdSequentialCall
                )

                // A null ad counts as a failure: the loop waits the next backoff and retries from
                // the connectivity check.
                if (ad == null) {
                    val delayMs = backoff.getNextBackoffMillis()
                    GarsavanLogger.info(TAG, "Fallback load failed for $adFormatType, backing off ${delayMs}ms")
                    if (delayMs > 0) delay(delayMs)
                    continue
                }

                // The state is re-read because stopLoading may have run during the load; if so,
                // the ad is not stored and the loop ends.
                val state = formatStates[adFormatType] ?: return

                state.loadedFallbackAd = ad
                backoff.reset()
                onAdLoaded()
                GarsavanLogger.info(TAG, "Fallback ad loaded for $adFormatType, waiting for show")

                awaitAdShown(ad, state.fallbackShowContinuation)

                // Cleared after the show so hasLoadedAd and getLoadedAd stop reporting the shown
                // ad.
                state.loadedFallbackAd = null
                GarsavanLogger.info(TAG, "Fallback ad shown for $adFormatType, restarting cycle")

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in fallback loop for $adFormatType: ${e.message}", e)
                // Unexpected errors use the same growing backoff as failed loads before the loop
                // retries.
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    private suspend fun runHighCpmLoop(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, isRequeue: Boolean, adLoadId: String) -> Unit,
        onAdLoaded: () -> Unit
    ) {
        val backoff = BackoffManager()
        // Set while no high-CPM units exist, so that the delays grown during that wait are dropped
        // once units appear and the first waterfall failure backs off from the start.
        var backoffReset = false

        while (scope.isActive) {
            try {
                connectivityMonitor.awaitConnected()

                val adLoadId = formatStates[adFormatType]?.adLoadId ?: return

                val strategy = configRepository.strategy
                val config = strategy?.configFor(adFormatType)
                val adUnits = config?.adUnits.orEmpty()
                val requestId = strategy?.requestId.orEmpty()
                // Falls back to 20 seconds when there is no config for the format or it has no
                // cooldownSeconds.
                val cooldownSeconds = config?.cooldownSeconds ?: 20

                val elected = electFallback(adUnits, publisherAdUnitId)
                // Example: floors 1.0 (isFallback), 5.0 and 3.0 elect 1.0 and give the order 5.0,
                // 3.0. An empty list elects a synthetic unit and leaves this list empty.
                val highCpmUnits = adUnits.filter { it != elected }.sortedByDescending { it.bidFloor }

                if (highCpmUnits.isEmpty()) {
                    GarsavanLogger.info(TAG, "No high CPM ad units for $adFormatType, waiting")
                    delay(backoff.getNextBackoffMillis())
                    backoffReset = true
                    continue
                }

                if (backoffReset) {
                    backoff.reset()
                    backoffReset = false
                }

                val ad = runWaterfall(
                    highCpmUnits, cooldownSeconds, adFormatType, adLoadId,
                    requestId, trackAdSequentialCall
                )

                if (ad == null) {
                    val delayMs = backoff.getNextBackoffMillis()
                    GarsavanLogger.info(TAG, "Waterfall exhausted for $adFormatType, backing off ${delayMs}ms")
                    if (delayMs > 0) delay(delayMs)
                    continue
                }

                val state = formatStates[adFormatType] ?: return

                state.loadedHighCpmAd = ad
                backoff.reset()
                // Only a high-CPM success resets the tracker for this format; failures and
                // fallback loads leave it as is.
                cooldownTracker.reset(adFormatType)
                onAdLoaded()
                val bidDetail = ad.overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=${ad.bidFloor}"
                GarsavanLogger.info(TAG, "High CPM ad loaded for $adFormatType: ${ad.adUnitId} ($bidDetail), waiting for show")

                awaitAdShown(ad, state.highCpmShowContinuation)

                state.loadedHighCpmAd = null
                GarsavanLogger.info(TAG, "High CPM ad shown for $adFormatType, restarting cycle")

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in high CPM loop for $adFormatType: ${e.message}", e)
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    private suspend fun runWaterfall(
        adUnits: List<AdUnit>,
        cooldownSeconds: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, isRequeue: Boolean, adLoadId: String) -> Unit
    ): FullscreenAd? {
        // Units are tried in the given order, and the first one that loads ends the pass; when
        // every unit fails or is skipped, the result is null.
        for ((index, adUnit) in adUnits.withIndex()) {
            val bidDetail = adUnit.overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=${adUnit.bidFloor}"
            GarsavanLogger.info(TAG, "Waterfall step ${index + 1}/${adUnits.size} for $adFormatType: ${adUnit.adUnitId} ($bidDetail)")

            // The attempt is recorded before the load. Example: cooldown-group units A (5.0) and B
            // (4.0): A's attempt is recorded, and B is skipped if isInCooldown then reports true
            // for this format and cooldownSeconds.
            if (adUnit.inCooldownGroup && cooldownTracker.isInCooldown(adFormatType, cooldownSeconds)) {
                GarsavanLogger.info(TAG, "Skipping ${adUnit.adUnitId} due to cooldown")
                continue
            }

            if (adUnit.inCooldownGroup) {
                cooldownTracker.recordCooldownAttempt(adFormatType)
            }

            val ad = loadAdUnit(
                adUnit, adFormatType, adLoadId, requestId, trackAdSequentialCall
            )

            if (ad != null) return ad
        }

        return null
    }

    private suspend fun loadAdUnit(
        adUnit: AdUnit,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, isRequeue: Boolean, adLoadId: String) -> Unit
    ): FullscreenAd? {
        // A null result counts as a failed load; the format is passed as both the format and the
        // original format.
        val ads = adInstanceManager.createOrGetAdInstance(
            listOf(adUnit),
            adFormatType,
            adFormatType,
            "continuous"
        ) ?: return null

        val ad = ads.first()

        // An instance that is already ready is returned without updating its floors or starting a
        // new load.
        if (ad.isReady()) {
            return ad
        }

        // For the fallback loop the override is always null here, because it cleared
        // overrideBidFloor before calling.
        ad.updateBidFloor(adUnit.bidFloor, adUnit.overrideBidFloor)

        return adInstanceManager.startLoadingAd(
            adFormatType = adFormatType,
            originalAdFormatType = adFormatType,
            ad = ad,
            isRequeue = false,
            adLoadId = adLoadId,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall
        )
    }

    /**
     * Suspends until [onAdShown] resumes the continuation, or the coroutine is cancelled.
     * On cancellation the continuation slot is cleared so [onAdShown] won't try to resume an
     * already-cancelled continuation. A show before the continuation was stored resumed
     * nothing; the shown [ad] is then no longer ready, so the wait ends at once.
     */
    private suspend fun awaitAdShown(ad: FullscreenAd, continuation: AtomicReference<CancellableContinuation<Unit>?>) {
        suspendCancellableCoroutine { cont ->
            continuation.set(cont)
            cont.invokeOnCancellation { continuation.set(null) }
            // Clearing the slot with getAndSet(null) means this resume and one from onAdShown
            // cannot both run.
            if (!ad.isReady()) continuation.getAndSet(null)?.resume(Unit)
        }
    }

    companion object {
        private const val TAG = "ContinuousLoadingStrategy"

        /**
         * Returns the lowest-floor unit flagged isFallback, or failing that the lowest-floor unit.
         * Example: floors 3.0, 1.0 and 2.0 with none flagged elect 1.0, and with 2.0 flagged elect
         * 2.0. An empty list yields a unit built from publisherAdUnitId.
         */
        fun electFallback(adUnits: List<AdUnit>, publisherAdUnitId: String): AdUnit {
            if (adUnits.isEmpty()) {
                return AdUnit(
                    adUnitId = publisherAdUnitId,
                    isFallback = true
                )
            }

            // sortedBy is stable, so units with equal floors keep their list order and the earlier
            // one wins.
            val sorted = adUnits.sortedBy { it.bidFloor }
            return sorted.firstOrNull { it.isFallback }
                ?: sorted.first()
        }
    }
}
