package com.garsavan.ads.mediation

/**
 * Handed to the MAX consent (terms and privacy policy) flow.
 */
public data class GarsavanCmpFlowSettings(
    val privacyPolicyUrl: String,
    val termsOfServiceUrl: String? = null,
)
