/*
 * Runs the ad flows end to end against the test gateway. Each test starts the SDK for a user,
 * waits for the fetched strategy, loads or shows ads, and checks the ad_sequential_call events the
 * gateway receives. Holdout users, cached starts and the consent flow settings are covered too.
 */
package com.garsavan

import android.app.Activity
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.storage.LocalStorageImpl
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AdsTest : SdkTest() {

    /**
     * Keeps only the parameters of sequential-call events for the given format, in the order the
     * gateway returns them.
     */
    private fun sequentialCalls(format: GarsavanAdFormatType): List<JSONObject> =
        gateway.events("ad_sequential_call").map { it.getJSONObject("parameters") }.filter { it.getString("adFormat") == format.name }

    /**
     * Null until the strategy has been fetched, which is how tests wait for it.
     */
    private fun strategyRequestId() = DependencyContainer.configRepository.strategy?.requestId

    /**
     * Loads [format] with the app's own unit, shows it, and returns the sequential calls of the first cycle.
     */
    private fun loadAndShow(format: GarsavanAdFormatType): List<JSONObject> {
        Robolectric.buildActivity(Activity::class.java).setup()
        // Loading starts only after a strategy exists, so the calls carry its requestId.
        waitUntil { strategyRequestId() != null }
        var loaded = false
        GarsavanSdk.ads.load(format, "app-unit") { loaded = true }
        // Two calls are awaited so the first cycle holds both the fallback request and a high-CPM
        // request, which callers check. The snapshot is then taken before showing.
        waitUntil { loaded && GarsavanSdk.ads.isReady(format) && sequentialCalls(format).size >= 2 }
        val firstCycle = sequentialCalls(format)

        assertTrue(GarsavanSdk.ads.show(format))
        // New calls after the show, with the format ready again, show that loading restarted.
        waitUntil { sequentialCalls(format).size > firstCycle.size && GarsavanSdk.ads.isReady(format) }
        return firstCycle
    }

    @Test
    fun maxStartInitializesWithTheCmpFlowThenFetchesAndCachesTheStrategy() {
        // A consent flow is requested. The completion callback must report the country, and the
        // flow settings must carry the given privacy URI.
        var flowCountry: String? = null
        start("ads-user", cmpFlowSettings = GarsavanCmpFlowSettings("https://example.com/privacy"), onCmpFlowComplete = { flowCountry = it })

        assertEquals("US", flowCountry)
        val flow = AppLovinSdk.getInstance(app).settings.termsAndPrivacyPolicyFlowSettings
        assertTrue(flow.isEnabled)
        assertEquals("https://example.com/privacy", flow.privacyPolicyUri.toString())
        waitUntil { strategyRequestId() != null }
        // A fresh LocalStorageImpl shares the process-wide DataStore, so this cache reads the
        // entry the SDK saved for the same user.
        val cached = runBlocking { ConfigCache(LocalStorageImpl(app), SystemTimeProvider(), "ads-user").get() }
        assertEquals(strategyRequestId(), cached!!.strategyRequestId)
    }

    @Test
    fun interstitialLoadsFallbackAndHighestFloorFirstThenShowsAndRestarts() {
        start("ads-user")
        val calls = loadAndShow(GarsavanAdFormatType.INTER)

        // inter-low is the fallback and has no bid floor override. isNull is true whether the key
        // is absent or null.
        val fallback = calls.first { it.getString("adUnitId") == "inter-low" }
        assertTrue(fallback.isNull("overrideBidFloor"))
        val highCpm = calls.filter { it.getString("adUnitId") != "inter-low" }
        // Among the high-CPM calls, the first must be inter-high with a floor of exactly 6.0.
        assertEquals("inter-high", highCpm.first().getString("adUnitId"))
        assertEquals(6.0, highCpm.first().getDouble("overrideBidFloor"), 0.0)
        assertEquals(strategyRequestId(), fallback.getString("requestId"))
    }

    @Test
    fun rewardedLoadsAndShows() {
        start("ads-user")
        val calls = loadAndShow(GarsavanAdFormatType.REWARD)
        assertEquals(setOf("reward-low", "reward-high"), calls.map { it.getString("adUnitId") }.toSet())
    }

    @Test
    fun levelPlayLoadsAndShowsThroughItsInitializer() {
        start("lp-user", mediation = GarsavanMediationType.LevelPlay)
        val calls = loadAndShow(GarsavanAdFormatType.INTER)

        // The LevelPlay start shows in the mediator parameter and in the country passed to its
        // initializer.
        assertEquals("levelplay", calls.first().getString("mediator"))
        assertEquals("US", DependencyContainer.mediationInitializer.countryCode)
    }

    @Test
    fun holdoutUsersGetNoAds() {
        start("holdout-user")
        Robolectric.buildActivity(Activity::class.java).setup()
        GarsavanSdk.ads.load(GarsavanAdFormatType.INTER, "app-unit")
        // The fixed wait gives any load time to happen before checking that none did.
        Thread.sleep(500)

        assertFalse(GarsavanSdk.ads.isReady(GarsavanAdFormatType.INTER))
        assertFalse(GarsavanSdk.ads.show(GarsavanAdFormatType.INTER))
        assertTrue(sequentialCalls(GarsavanAdFormatType.INTER).isEmpty())
    }

    @Test
    fun cachedStartRestoresTheStrategyUnderItsRequestIdAndLoadsWithIt() {
        start("ads-user")
        waitUntil { strategyRequestId() != null }
        val cachedRequestId = strategyRequestId()
        // The entry cached by the first start is what the second start falls back to.
        resetSdk()
        // An Init answer that is not JSON makes the start fall back to the cache.
        gateway.configure(GATEWAY_CONFIG.replace("applovin={", "applovin=broken{").replace("interstitial={", "interstitial=broken{"))

        start("ads-user")
        // The restored strategy keeps the requestId it was fetched under, and the next loads
        // report that id.
        assertEquals(cachedRequestId, strategyRequestId())
        var loaded = false
        GarsavanSdk.ads.load(GarsavanAdFormatType.INTER, "app-unit") { loaded = true }
        waitUntil { loaded && sequentialCalls(GarsavanAdFormatType.INTER).isNotEmpty() }
        assertEquals(cachedRequestId, sequentialCalls(GarsavanAdFormatType.INTER).first().getString("requestId"))
    }

    @Test
    fun laterStartWithoutMaxClearsTheCmpSettings() {
        start("ads-user", cmpFlowSettings = GarsavanCmpFlowSettings("https://example.com/privacy")) {}
        // Starting again without mediation must clear both the consent settings and the completion
        // callback left by the first start.
        start("ads-user", mediation = null)

        assertNull(DependencyContainer.applovinInitializer.cmpFlowSettings)
        assertNull(DependencyContainer.applovinInitializer.onCmpFlowComplete)
    }
}
