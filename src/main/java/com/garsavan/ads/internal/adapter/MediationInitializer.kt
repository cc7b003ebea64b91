/*
 * Subclasses implement init and record the country they learn through updateCountryCode.
 * countryCode is volatile, so a value set on one thread is seen on the others.
 */
package com.garsavan.ads.internal.adapter

/**
 * Starts the mediation SDK and keeps the country code it reports.
 */
internal abstract class MediationInitializer {
    @Volatile
    var countryCode: String? = null
        private set

    fun updateCountryCode(countryCode: String) {
        this.countryCode = countryCode
    }

    abstract suspend fun init()
}
