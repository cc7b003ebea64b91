/*
 * The contract of the ad loading strategy: startLoading begins loading a format from a publisher
 * unit and reports each load call through the tracking callback. Ready ads are queried, taken or
 * awaited per format, and loading stops per format or for all formats at once.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal

/**
 * Keeps ads of each format loaded for the app to show.
 */
internal interface LoadingStrategy {
    fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, isRequeue: Boolean, adLoadId: String) -> Unit
    )

    fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean

    fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd?

    suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd

    fun onAdShown(adFormatType: GarsavanAdFormatType)

    fun stopLoading(adFormatType: GarsavanAdFormatType)

    fun stopAll()
}
