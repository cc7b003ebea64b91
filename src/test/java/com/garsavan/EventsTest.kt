/*
 * Checks analytics-only starts, the fields logged events carry, queuing while offline or after
 * rejected sends, and upgrading to ads with a later initialize.
 */
package com.garsavan

import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EventsTest : SdkTest() {

    @Test
    fun analyticsOnlyAnswersAtOnceWithoutSmartFloorsAndWithoutAds() {
        var response: GarsavanInitResponse? = null
        // Without mediation, the callback runs before initialize returns, with no smart floors.
        GarsavanSdk.initialize(app, GarsavanInitConfig(API_KEY, APP_ID, "events-user"), null) { response = it }

        assertEquals(GarsavanInitResponse(null, "events-user"), response)
        // Reading analytics succeeds, while reading ads throws IllegalStateException in
        // analytics-only mode.
        GarsavanSdk.analytics
        assertTrue(runCatching { GarsavanSdk.ads }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun loggedEventsArriveWithTheirParametersAndTheCommonFields() {
        start("events-user", mediation = null)
        GarsavanSdk.analytics.logEvent("level_complete", mapOf("level" to 3, "mode" to "hard"))
        GarsavanSdk.analytics.logEvent("purchase")

        waitUntil { gateway.events("purchase").isNotEmpty() && gateway.events("level_complete").isNotEmpty() }
        val event = gateway.events("level_complete").single()
        // The string comparison relies on the parameters keeping their insertion order.
        assertEquals("""{"level":3,"mode":"hard"}""", event.getJSONObject("parameters").toString())
        assertEquals(listOf(APP_ID, "events-user", "2.4.3"), listOf("appId", "userId", "sdkVersion").map(event::getString))
        assertEquals("android", event.getJSONObject("device").getString("platform"))
    }

    @Test
    fun eventsWaitWhileOfflineAndGoOnceOnline() {
        start("queue-user", mediation = null)
        setOnline(false)
        GarsavanSdk.analytics.logEvent("offline_event")
        // Waits 1.5 s so that an event sent despite being offline would already show up.
        Thread.sleep(1_500)
        assertTrue(gateway.events("offline_event").isEmpty())

        setOnline(true)
        waitUntil { gateway.events("offline_event").isNotEmpty() }
    }

    @Test
    fun eventsThatFailedWaitAndGoWhenTheAppMovesToTheBackground() {
        // A wrong API key makes the gateway refuse the sends.
        gateway.configure(GATEWAY_CONFIG.replace("apiKeys=$API_KEY", "apiKeys=other-key"))
        start("queue-user", mediation = null)
        GarsavanSdk.analytics.logEvent("kept_event")
        Thread.sleep(1_000)
        // The correct key is restored before checking, so the test shows that restoring alone does
        // not resend the event; moving to the background does.
        gateway.configure(GATEWAY_CONFIG)
        assertTrue(gateway.events("kept_event").isEmpty())

        moveAppToBackground()
        waitUntil { gateway.events("kept_event").isNotEmpty() }
    }

    @Test
    fun laterInitializeWithMediationUpgradesToAds() {
        // An analytics-only start gives null smart floors. The second start with MAX must return
        // trial floors and make ads usable.
        assertNull(start("upgrade-user", mediation = null).smartFloors)

        val response = start("upgrade-user", mediation = GarsavanMediationType.MAX)

        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.TRIAL, isHoldout = false), response.smartFloors)
        GarsavanSdk.ads
    }
}
