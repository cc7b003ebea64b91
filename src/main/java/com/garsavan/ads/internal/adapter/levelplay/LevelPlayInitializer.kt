/*
 * Sets a starting country for LevelPlay from the device. An empty device country is reported to
 * the remote debug log. The value is stored only when no country has been recorded yet, so a code
 * already received from a loaded ad is kept.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.internal.debug.RemoteDebugLog

/**
 * The app initializes LevelPlay with its own app key; this keeps the country code, from the
 * device until a loaded ad reports one.
 */
internal class LevelPlayInitializer(
    private val context: Context,
    private val countryProvider: () -> String,
    private val remoteDebugLogProvider: () -> RemoteDebugLog,
) : MediationInitializer() {
    override suspend fun init() {
        val country = countryProvider()
        if (country.isEmpty()) {
            remoteDebugLogProvider().info("levelplay_country_unknown", "No device country before the first LevelPlay ad")
        }
        if (countryCode == null) updateCountryCode(country)
    }
}
