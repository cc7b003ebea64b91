/*
 * Covers initialization outcomes: trial and holdout answers, and the completed and failed events.
 * Also covered are fallback to the cached Init when the gateway refuses, forced holdout without a
 * cache, argument checks and repeated initialize calls.
 */
package com.garsavan

import android.os.Looper
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.storage.LocalStorage
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GarsavanSdkInitTest : SdkTest() {

    @Test
    fun trialUserGetsTrialSmartFloorsOnTheMainThreadAndTheCompletedEvent() {
        var onMainThread = false
        var response: GarsavanInitResponse? = null
        GarsavanSdk.initialize(app, GarsavanInitConfig(API_KEY, APP_ID, "trial-user"), GarsavanMediationInfo(GarsavanMediationType.MAX)) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
            response = it
        }
        waitUntil { response != null }

        assertEquals(GarsavanInitResponse(GarsavanSmartFloors(GarsavanUserGroup.TRIAL, isHoldout = false), "trial-user"), response)
        assertTrue(onMainThread)
        waitUntil { gateway.events("sdk_initialize_completed").isNotEmpty() }
        val parameters = gateway.events("sdk_initialize_completed").single().getJSONObject("parameters")
        assertTrue(parameters.getBoolean("completedInitialized"))
        assertFalse(parameters.getBoolean("isHoldoutGroup"))
        // A live Init reports no cache timestamp.
        assertTrue(parameters.isNull("cacheTimestamp"))
        // initialSettings holds the mediation flags and the per-format counts of registered units
        // from the gateway config.
        assertEquals(
            """{"autoRetryHighCpm":true,"backToBackHighCpm":false,"adUnitsRegistered":{"interstitial":2,"rewarded":1,"banner":0,"mrec":0,"appOpen":0}}""",
            parameters.getJSONObject("initialSettings").toString()
        )
    }

    @Test
    fun heldOutUserGetsHoldoutSmartFloors() {
        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, isHoldout = true), start("holdout-user").smartFloors)
    }

    @Test
    fun refusedGatewayFallsBackToTheCachedInitAndWithoutCacheForcesHoldout() {
        start("cached-user")
        // Waiting for the strategy ensures a full entry is cached before the SDK is reset.
        waitUntil { DependencyContainer.configRepository.strategy != null }
        resetSdk()
        // Swapping the accepted API key makes the gateway refuse the next start. That start falls
        // back to the cache and still reports trial.
        gateway.configure(GATEWAY_CONFIG.replace("apiKeys=$API_KEY", "apiKeys=other-key"))

        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.TRIAL, isHoldout = false), start("cached-user").smartFloors)
        gateway.configure(GATEWAY_CONFIG)
        // With the right key back, moving to the background sends the queued events, including the
        // cached start's completed event.
        moveAppToBackground()
        val completed = { gateway.events("sdk_initialize_completed").map { it.getJSONObject("parameters") } }
        waitUntil { completed().any { !it.getBoolean("completedInitialized") } }
        // That event must have completedInitialized false and a positive cache timestamp.
        assertTrue(completed().first { !it.getBoolean("completedInitialized") }.getLong("cacheTimestamp") > 0)

        resetSdk()
        gateway.close()
        // With the gateway closed and a new user id, ConfigCache.get returns nothing for this
        // user, so the start is forced into holdout.
        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, isHoldout = true), start("fresh-user").smartFloors)
    }

    @Test
    fun emptyKeysAreRejectedAndManagersNeedInitialization() {
        // An empty API key or app id is rejected with IllegalArgumentException and leaves the SDK
        // uninitialized, as the next checks show.
        val rejected = runCatching { GarsavanSdk.initialize(app, GarsavanInitConfig("", APP_ID, "user-1"), null, null) }
        assertTrue(rejected.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { GarsavanSdk.initialize(app, GarsavanInitConfig(API_KEY, "", "user-1"), null, null) }.exceptionOrNull() is IllegalArgumentException)

        val analytics = runCatching { GarsavanSdk.analytics }.exceptionOrNull()
        assertTrue(analytics is IllegalStateException)
        // Only the start of each message is checked.
        assertTrue(analytics!!.message!!.startsWith("`GarsavanSdk.Analytics` cannot be accessed before initialization."))
        val ads = runCatching { GarsavanSdk.ads }.exceptionOrNull()
        assertTrue(ads is IllegalStateException)
        assertTrue(ads!!.message!!.startsWith("`GarsavanSdk.Ads` cannot be accessed before initialization."))
    }

    @Test
    fun secondInitializeIsIgnoredWhileRunningAndAnsweredAtOnceAfterwards() {
        var first: GarsavanInitResponse? = null
        var second: GarsavanInitResponse? = null
        val config = GarsavanInitConfig(API_KEY, APP_ID, "user-1")
        val max = GarsavanMediationInfo(GarsavanMediationType.MAX)
        GarsavanSdk.initialize(app, config, max) { first = it }
        // The second call arrives while the first is still running and is dropped.
        GarsavanSdk.initialize(app, config, max) { second = it }
        waitUntil { first != null }
        // The wait and the main-looper drain give a late second callback every chance to run
        // before asserting that it never did.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(second)

        var third: GarsavanInitResponse? = null
        // After completion, a new call is answered with the same response before initialize
        // returns.
        GarsavanSdk.initialize(app, config, max) { third = it }
        assertEquals(first, third)
    }

    @Test
    fun exceptionInsideInitEndsInHoldoutAndTheFailedEvent() {
        // The first start sets up the container, so its private storage field can then be swapped
        // by reflection.
        start("user-2", mediation = null)
        // Every read and write on this storage throws.
        val failingStorage = object : LocalStorage {
            override suspend fun getString(key: String): String? = throw IOException("disk failed")
            override suspend fun putString(key: String, value: String?) = throw IOException("disk failed")
        }
        DependencyContainer::class.java.getDeclaredField("storage").apply { isAccessible = true }.set(DependencyContainer, failingStorage)
        // An Init answer that is not JSON sends the repository to the cache, whose storage fails.
        gateway.configure(GATEWAY_CONFIG.replace("applovin={", "applovin=broken{"))

        // The broken Init answer sends the start to the cache, whose storage throws. The start
        // ends in holdout, and the exception message becomes the failed event's reason.
        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, isHoldout = true), start("user-2").smartFloors)
        waitUntil { gateway.events("sdk_initialize_failed").isNotEmpty() }
        assertEquals("disk failed", gateway.events("sdk_initialize_failed").single().getJSONObject("parameters").getString("reason"))
    }
}
