/*
 * Pairs a fetched strategy response with its requestId and selects the per-format section,
 * interstitial for INTER and rewarded for REWARD; fromResponse only calls the constructor.
 */
package com.garsavan.ads.internal.model

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.backend.model.FetchStrategyResponse

/**
 * A fetched strategy, under the requestId it was fetched with.
 */
class Strategy(val requestId: String, private val response: FetchStrategyResponse) {

    fun configFor(format: GarsavanAdFormatType): FetchStrategyResponse.FormatStrategy? = when (format) {
        GarsavanAdFormatType.INTER -> response.interstitial
        GarsavanAdFormatType.REWARD -> response.rewarded
    }

    companion object {
        fun fromResponse(requestId: String, apiResponse: FetchStrategyResponse): Strategy = Strategy(requestId, apiResponse)
    }
}
