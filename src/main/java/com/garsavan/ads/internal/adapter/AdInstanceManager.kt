/*
 * Creates and caches mediation ad instances and runs single load attempts on them.
 * createOrGetAdInstance turns a list of ad units into instances, built once per format and unit id
 * and reused after that. startLoadingAd reports the attempt through the caller's tracking
 * callback, then suspends in FullscreenAd.load until the mediation SDK answers. Which adapter
 * class is built depends on the mediation type fixed at construction.
 */
package com.garsavan.ads.internal.adapter

import android.content.Context
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.adapter.applovin.ApplovinFullscreenAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayFullscreenAd
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap

internal interface AdInstanceManager {
    fun newAdLoadId(): String

    /**
     * One instance per format and ad unit, created on first use; null when [adUnits] is empty.
     */
    fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        originalAdFormatType: GarsavanAdFormatType,
        source: String,
    ): List<FullscreenAd>?

    /**
     * Tracks the call, loads [ad] and returns it once filled, or null.
     */
    suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        originalAdFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isRequeue: Boolean,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, isRequeue: Boolean, adLoadId: String) -> Unit,
    ): FullscreenAd?
}

internal class AdInstanceManagerImpl(
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType,
    private val context: Context,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val onCountryCodeReceived: (String) -> Unit,
    private val configRepository: ConfigRepository,
) : AdInstanceManager {
    /**
     * Keyed by format and unit id, so the same unit id used for both formats gets two separate
     * instances.
     */
    private val instances = ConcurrentHashMap<Pair<GarsavanAdFormatType, String>, FullscreenAd>()

    override fun newAdLoadId(): String = uniqueIdGenerator()

    /**
     * Order follows adUnits; for example, units a and b for INTER give the instances for (INTER,
     * a) and (INTER, b), and a second call with the same list returns the same two objects. An
     * empty list gives null, not an empty list.
     */
    override fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        originalAdFormatType: GarsavanAdFormatType,
        source: String,
    ): List<FullscreenAd>? = adUnits.map { adUnit ->
        instances.getOrPut(adFormatType to adUnit.adUnitId) { createAd(adUnit.adUnitId, adFormatType) }
    }.ifEmpty { null }

    override suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        originalAdFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isRequeue: Boolean,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, isRequeue: Boolean, adLoadId: String) -> Unit,
    ): FullscreenAd? {
        // Tracking runs before the load, so the attempt is reported whatever the load's outcome.
        trackAdSequentialCall(ad, originalAdFormatType, isRequeue, adLoadId)
        GarsavanLogger.debug(TAG, "Loading ${ad.adUnitId} for $adFormatType (requestId $requestId)")
        // Suspends until the instance reports a result; a fill returns the same instance, a
        // failure returns null.
        return ad.takeIf { it.load() }
    }

    /**
     * MAX instances get a lambda that reads the override key from the mediation settings at each
     * load, so later settings changes apply. LevelPlay instances pass loaded-ad country codes to
     * onCountryCodeReceived.
     */
    private fun createAd(adUnitId: String, adFormatType: GarsavanAdFormatType): FullscreenAd = when (mediationType) {
        GarsavanMediationInfo.GarsavanMediationType.MAX ->
            ApplovinFullscreenAd(adUnitId, adFormatType, context) { configRepository.mediationSettings?.overrideKey }
        GarsavanMediationInfo.GarsavanMediationType.LevelPlay ->
            LevelPlayFullscreenAd(adUnitId, adFormatType, onCountryCodeReceived)
    }

    private companion object {
        const val TAG = "AdInstanceManager"
    }
}
