package com.garsavan.ads.internal.adapter

/**
 * Starts the mediation SDK and keeps the country code it reports.
 */
internal interface MediationInitializer {
    val countryCode: String?

    fun updateCountryCode(countryCode: String)

    suspend fun init()
}
