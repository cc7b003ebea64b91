package com.garsavan

/**
 * Identifies the app and its user to the Garsavan gateway.
 */
public data class GarsavanInitConfig(
    val apiKey: String,
    val appId: String,
    val internalUserId: String,
)
