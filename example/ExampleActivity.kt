/*
 * Drives the public SDK from an activity: onCreate initializes it, and the init callback logs an
 * event and starts interstitial loading. Once an ad is ready, it shows the ad and records whether
 * showing succeeded.
 */
package com.garsavan.example

import android.app.Activity
import android.os.Bundle
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanMediationInfo

/**
 * An app screen that uses the SDK as an app developer would, printing what comes back.
 */
class ExampleActivity : Activity() {
    /**
     * Stays null until the show attempt returns, so a caller can poll it to learn both that the
     * chain finished and whether the ad was shown.
     */
    var shown: Boolean? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = GarsavanInitConfig(apiKey = "example-key", appId = "com.example.app", internalUserId = "example-user")
        val mediation = GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.MAX)
        GarsavanSdk.initialize(this, config, mediation) { response ->
            println("Initialized: $response")
            GarsavanSdk.analytics.logEvent("example_opened", mapOf("screen" to "main"))
            GarsavanSdk.ads.load(GarsavanAdFormatType.INTER, "example-interstitial") {
                println("Interstitial ready: ${GarsavanSdk.ads.isReady(GarsavanAdFormatType.INTER)}")
                shown = GarsavanSdk.ads.show(GarsavanAdFormatType.INTER, this)
                println("Interstitial shown: $shown")
            }
        }
    }
}
