package com.garsavan.ads.internal.model

import kotlinx.serialization.Serializable

/**
 * One ad unit of a strategy. [overrideBidFloor], when set, replaces [bidFloor] for high CPM loads.
 */
@Serializable
data class AdUnit(
    val adUnitId: String,
    val bidFloor: Double = 0.0,
    val overrideBidFloor: Double? = null,
    val isFallback: Boolean = false,
    val inCooldownGroup: Boolean = false,
)
