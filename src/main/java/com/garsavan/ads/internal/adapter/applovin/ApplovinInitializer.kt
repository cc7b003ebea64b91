/*
 * Starts MAX and records its country. When consent settings are present, the terms and privacy
 * flow is configured on the SDK settings before initializeSdk. The call then suspends until MAX
 * reports its configuration, after which the country code is stored and passed to
 * onCmpFlowComplete.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.net.Uri
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Initializes the MAX SDK, with the terms and privacy policy flow when [cmpFlowSettings] are set.
 */
internal class ApplovinInitializer(private val applovinSdkProvider: () -> AppLovinSdk) : MediationInitializer() {
    @Volatile
    var cmpFlowSettings: GarsavanCmpFlowSettings? = null

    @Volatile
    var onCmpFlowComplete: ((String) -> Unit)? = null

    override suspend fun init() {
        val sdk = applovinSdkProvider()
        // Read once into a local, so the flow setup and the callback check below see the same
        // value even if the property changes meanwhile.
        val cmpFlowSettings = cmpFlowSettings
        if (cmpFlowSettings != null) {
            sdk.settings.termsAndPrivacyPolicyFlowSettings.apply {
                isEnabled = true
                privacyPolicyUri = Uri.parse(cmpFlowSettings.privacyPolicyUrl)
                termsOfServiceUri = cmpFlowSettings.termsOfServiceUrl?.let(Uri::parse)
            }
        }
        val configuration = suspendCancellableCoroutine { cont ->
            sdk.initializeSdk { cont.resume(it) }
        }
        updateCountryCode(configuration.countryCode)
        // The flow runs during initialization; the callback gets the country code it ran for.
        if (cmpFlowSettings != null) {
            onCmpFlowComplete?.invoke(configuration.countryCode)
        }
    }
}
