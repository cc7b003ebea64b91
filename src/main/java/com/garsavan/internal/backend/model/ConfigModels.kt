/*
 * Holds the serializable request and reply shapes for the gateway's Init and strategy calls, plus
 * two plain settings holders. Replies decode with defaults, so absent sections become empty lists
 * or null.
 */
package com.garsavan.internal.backend.model

import com.garsavan.ads.internal.model.AdUnit
import kotlinx.serialization.Serializable

@Serializable
data class ConfigDeviceInfo(
    val timezone: String,
    val language: String,
    val osVersion: String,
    val originalOS: String,
    val country: String,
    val platform: String,
)

@Serializable
data class ConfigInitRequest(val userId: String, val deviceInfo: ConfigDeviceInfo)

@Serializable
data class FetchStrategyRequest(val userId: String, val requestId: String, val deviceInfo: ConfigDeviceInfo)

/**
 * Ad unit ids the app registered with the gateway, per format.
 */
@Serializable
data class AdUnitsRegistered(
    val interstitial: List<String> = emptyList(),
    val rewarded: List<String> = emptyList(),
    val banner: List<String> = emptyList(),
    val mrec: List<String> = emptyList(),
    val appOpen: List<String> = emptyList(),
)

/**
 * Only inHoldout is required, so a reply without mediation sections or registered units still
 * decodes.
 */
@Serializable
data class ConfigInitResponse(
    val inHoldout: Boolean,
    val adUnitsRegistered: AdUnitsRegistered? = null,
    val applovin: MediationConfig? = null,
    val levelplay: MediationConfig? = null,
) {
    @Serializable
    data class MediationConfig(
        val autoRetryHighCpm: Boolean,
        val backToBackHighCpm: Boolean,
        val overrideBidFloorKey: String? = null,
    )
}

/**
 * Holds the strategy for each format; a format the server leaves out stays null.
 */
@Serializable
data class FetchStrategyResponse(
    val interstitial: FormatStrategy? = null,
    val rewarded: FormatStrategy? = null,
) {
    /**
     * An absent adUnits decodes as an empty list, so callers need not null-check the list itself.
     */
    @Serializable
    data class FormatStrategy(val adUnits: List<AdUnit> = emptyList(), val cooldownSeconds: Int? = null)

    /**
     * True when either format has at least one ad unit. A null interstitial with one rewarded unit
     * gives true; both null or empty gives false.
     */
    fun hasAdUnits(): Boolean = !interstitial?.adUnits.isNullOrEmpty() || !rewarded?.adUnits.isNullOrEmpty()
}

/**
 * The settings of the configured mediation type.
 */
data class MediationSettings(
    val autoRetryHighCpm: Boolean,
    val backToBackHighCpm: Boolean,
    val overrideKey: String? = null,
)

/**
 * The initial settings reported with the `sdk_initialize_completed` event.
 */
@Serializable
data class InitSettingsPayload(
    val autoRetryHighCpm: Boolean,
    val backToBackHighCpm: Boolean,
    val adUnitsRegistered: Map<String, Int>,
)
