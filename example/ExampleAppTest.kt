/*
 * Launches ExampleActivity under Robolectric with the SDK's gateway URL property set to an
 * external gateway or to one started locally. It then waits for the activity's show attempt and
 * asserts that the ad was shown.
 */
package com.garsavan.example

import com.garsavan.SdkTest
import com.garsavan.waitUntil
import gateway.GatewayStub
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties

/**
 * Runs [ExampleActivity] against the gateway at `-Dexample.gateway`, or against its own stand-in.
 */
class ExampleAppTest : SdkTest() {

    @Test
    fun exampleInitializesLogsLoadsAndShows() {
        ShadowLog.stream = System.out
        val externalGateway = System.getProperty("example.gateway")
        val ownGateway = if (externalGateway != null) null else {
            GatewayStub.start(Path.of("example/gateway.properties"), 0, Files.createTempFile("example", ".log"))
        }
        // ownGateway is only null when externalGateway is set, so the !! here cannot fail.
        ShadowSystemProperties.override("debug.garsavan.gateway_url", externalGateway ?: "http://127.0.0.1:${ownGateway!!.address.port}")

        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        try {
            waitUntil { activity.shown != null }
        } finally {
            // Runs even if waiting throws, so a locally started gateway is always stopped.
            ownGateway?.stop(0)
        }
        assertEquals(true, activity.shown)
    }
}
