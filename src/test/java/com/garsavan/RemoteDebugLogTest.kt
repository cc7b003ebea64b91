/*
 * Checks when the SDK ships remote debug log entries to the ingest path of the local gateway. With
 * the force property set, the holdout entry and remote logger errors for debug-user go out under
 * the build's production dataset and token. Without it, the container keeps RemoteDebugLog.Noop
 * and nothing is ingested. UserSampler is checked directly for repeatable answers and a rate near
 * the percentage.
 */
package com.garsavan

import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.debug.UserSampler
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import java.util.UUID
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSystemProperties

class RemoteDebugLogTest : SdkTest() {

    private fun ingested() = gateway.records().filter { it.startsWith("ingest ") }

    @Test
    fun forcedLogSendsTheForcedHoldoutAndLoggerErrorsToTheResolvedDataset() {
        ShadowSystemProperties.override("debug.garsavan.remote_log_force", "true")
        // Only other-key is accepted, so init is refused, and that produces the forced holdout
        // entry awaited below.
        gateway.configure(GATEWAY_CONFIG.replace("apiKeys=$API_KEY", "apiKeys=other-key"))
        start("debug-user")
        GarsavanLogger.error("Test", "remote entry", remote = true)

        waitUntil { ingested().any { "config_init_forced_holdout" in it } && ingested().any { "remote entry" in it } }
        // A record line holds ingest, the path, the Authorization header and the body. The
        // header's own space splits Bearer from the token, so the token ends up as the first word
        // of body.
        val (_, path, auth, body) = ingested().first { "config_init_forced_holdout" in it }.split(" ", limit = 4)
        assertEquals("/v1/datasets/${BuildConfig.AXIOM_DEBUG_DATASET_PROD}/ingest", path)
        assertEquals("Bearer ${BuildConfig.AXIOM_DEBUG_TOKEN_PROD}", "$auth ${body.substringBefore(" ")}")
        val entry = JSONArray(body.substringAfter(" ")).getJSONObject(0)
        assertEquals(listOf(APP_ID, "debug-user", "2.4.3"), listOf("appId", "userId", "sdkVersion").map(entry::getString))
        assertTrue(entry.getBoolean("isHoldout"))
    }

    @Test
    fun unsampledUserWithoutTheSettingGetsNoop() {
        start("debug-user")
        GarsavanLogger.error("Test", "remote entry", remote = true)

        assertSame(RemoteDebugLog.Noop, DependencyContainer.remoteDebugLog)
        Thread.sleep(500)
        assertTrue(ingested().isEmpty())
    }

    @Test
    fun samplingIsStablePerUserAndNearThePercentage() {
        val ids = List(10_000) { UUID.randomUUID().toString() }
        assertEquals(ids.map { UserSampler.isSampled(it, 10) }, ids.map { UserSampler.isSampled(it, 10) })
        // Ten percent of 10,000 expects about 1,000, and the range allows twenty percent either
        // way.
        assertTrue(ids.count { UserSampler.isSampled(it, 10) } in 800..1_200)
        assertFalse(ids.any { UserSampler.isSampled(it, 0) })
    }
}
