/*
 * Tests ContinuousLoadingStrategy against fakes on virtual time. FakeAdInstanceManager records
 * every load with the scheduler's time and fills it or not by a per-unit predicate.
 * FakeConfigRepository serves a fixed strategy with a 30 second cooldown. Each test starts
 * interstitial loading through loading, then advances time. It asserts the order and timing of
 * loads and what the strategy hands out.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import java.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ContinuousLoadingStrategyTest {

    /**
     * A FakeAd is ready only after a filled load through the manager and stops being ready once
     * shown. startLoad does nothing because loads are counted in the manager.
     */
    private class FakeAd(adUnitId: String) : FullscreenAd(adUnitId) {
        var ready = false
        override fun isReady() = ready
        override fun show(activity: Activity) { ready = false }
        override fun startLoad() = Unit
    }

    private class FakeAdInstanceManager(private val now: () -> Long, private val fills: (String) -> Boolean) : AdInstanceManager {
        val ads = HashMap<String, FakeAd>()
        val loads = mutableListOf<Pair<String, Long>>()
        override fun newAdLoadId() = "load-id"
        /**
         * getOrPut keeps one FakeAd per unit id across calls, so tests can look up its state in
         * ads.
         */
        override fun createOrGetAdInstance(adUnits: List<AdUnit>, adFormatType: GarsavanAdFormatType, originalAdFormatType: GarsavanAdFormatType, source: String) =
            adUnits.map { ads.getOrPut(it.adUnitId) { FakeAd(it.adUnitId) } }
        override suspend fun startLoadingAd(
            adFormatType: GarsavanAdFormatType, originalAdFormatType: GarsavanAdFormatType, ad: FullscreenAd, isRequeue: Boolean,
            adLoadId: String, requestId: String, trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        ): FullscreenAd? {
            loads += ad.adUnitId to now()
            return (ad as FakeAd).takeIf { fills(ad.adUnitId) }?.also { it.ready = true }
        }
        fun loadsOf(vararg ids: String) = loads.filter { it.first in ids }
    }

    private class FakeConfigRepository(adUnits: List<AdUnit>) : ConfigRepository {
        /**
         * This 30 second cooldown is what the cooldown test ends by moving the system clock 30
         * seconds.
         */
        override val strategy = Strategy("request", FetchStrategyResponse(FetchStrategyResponse.FormatStrategy(adUnits, cooldownSeconds = 30)))
        override val requestId = "request"
        override val isInitSuccess = true
        override val mediationSettings = null
        override val registeredAdUnits = null
        override val isHoldout = false
        override suspend fun init() = TODO()
        override suspend fun refreshCache() = Unit
    }

    private fun TestScope.loading(adUnits: List<AdUnit>, fills: (String) -> Boolean): Pair<ContinuousLoadingStrategy, FakeAdInstanceManager> {
        val manager = FakeAdInstanceManager({ testScheduler.currentTime }, fills)
        // Because it runs in backgroundScope, the endless loading loop is cancelled when runTest
        // finishes instead of keeping the test waiting.
        val strategy = ContinuousLoadingStrategy(backgroundScope, manager, FakeConfigRepository(adUnits), ConnectivityMonitor(ApplicationProvider.getApplicationContext()))
        strategy.startLoading(INTER, "app-unit") { _, _, _, _ -> }
        // This runs everything due at time zero, so the first pass down the units has finished
        // when loading returns.
        runCurrent()
        return strategy to manager
    }

    @Test
    fun fallbackIsTheLowestFlaggedUnitElseTheLowestFloorElseTheAppUnit() {
        val flagged = AdUnit("flagged", bidFloor = 2.0, isFallback = true)
        assertSame(flagged, ContinuousLoadingStrategy.electFallback(listOf(AdUnit("a", 5.0), flagged, AdUnit("b", 1.0)), "app-unit"))
        assertEquals("b", ContinuousLoadingStrategy.electFallback(listOf(AdUnit("a", 5.0), AdUnit("b", 1.0)), "app-unit").adUnitId)
        // With no units, a fallback is built from the app's own unit id.
        assertEquals(AdUnit("app-unit", isFallback = true), ContinuousLoadingStrategy.electFallback(emptyList(), "app-unit"))
    }

    @Test
    fun waterfallGoesFromTheHighestFloorAndFallbackLoadsAtItsPlainFloor() = runTest {
        val units = listOf(AdUnit("low", 1.0, overrideBidFloor = 1.5, isFallback = true), AdUnit("mid", 3.0), AdUnit("high", 5.0, overrideBidFloor = 6.0))
        // high fails and mid fills, so high is tried before mid. The fallback unit low loads with
        // no override floor, while high keeps its 6.0.
        val (strategy, manager) = loading(units) { it != "high" }

        assertEquals(listOf("high", "mid"), manager.loadsOf("high", "mid").map { it.first })
        assertNull(manager.ads.getValue("low").overrideBidFloor)
        assertEquals(6.0, manager.ads.getValue("high").overrideBidFloor)
        assertSame(manager.ads.getValue("mid"), strategy.getLoadedAd(INTER))
    }

    @Test
    fun cooldownGroupUnitsAreTriedOncePerCooldown() = runTest {
        // Only the fallback fills. Within the first 1,001 ms, a is tried once, b never and c
        // twice, so the cooldown group tries just its top unit and then waits.
        val units = listOf(AdUnit("fallback", 0.5), AdUnit("a", 5.0, inCooldownGroup = true), AdUnit("b", 4.0, inCooldownGroup = true), AdUnit("c", 3.0))
        val (_, manager) = loading(units) { it == "fallback" }
        advanceTimeBy(1_001)
        assertEquals(listOf("a", "c", "c"), manager.loadsOf("a", "b", "c").map { it.first })

        // Cooldown expiry follows the shadowed system clock, which advanceTimeBy does not move.
        // Once the cooldown passes, a is tried again and b still is not.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        advanceTimeBy(2_000)
        assertEquals(listOf("a", "c", "c", "a", "c"), manager.loadsOf("a", "b", "c").map { it.first })
    }

    @Test
    fun failedLoadsBackOffDoublingAndSuccessResetsIt() = runTest {
        var fill = false
        val (strategy, manager) = loading(listOf(AdUnit("fallback", 1.0))) { fill }
        advanceTimeBy(7_001)
        // The failed loads come at 0, 1,000, 3,000 and 7,000 ms, so the gaps are 1, 2 and 4
        // seconds and double each time.
        assertEquals(listOf(0L, 1_000L, 3_000L, 7_000L), manager.loadsOf("fallback").map { it.second })

        fill = true
        // The next retry comes 8 seconds after 7,000, at 15,000, and it fills. The load at 15,001
        // right after the show fails, and its retry follows only 1 second later at 16,001, so the
        // fill reset the backoff.
        advanceTimeBy(8_000)
        strategy.getLoadedAd(INTER)!!.show(Activity())
        fill = false
        strategy.onAdShown(INTER)
        runCurrent()
        advanceTimeBy(1_001)
        assertEquals(listOf(15_001L, 16_001L), manager.loadsOf("fallback").drop(5).map { it.second })
    }

    @Test
    fun showRestartsTheCycleAndStopEndsLoading() = runTest {
        val (strategy, manager) = loading(listOf(AdUnit("low", 1.0), AdUnit("high", 5.0))) { true }
        // With every unit filling, the highest floor is handed out, and showing it starts a new
        // pass that loads high again.
        val shown = strategy.getLoadedAd(INTER)!!
        assertEquals("high", shown.adUnitId)
        shown.show(Activity())
        strategy.onAdShown(INTER)
        runCurrent()
        assertEquals(2, manager.loadsOf("high").size)
        assertTrue(strategy.hasLoadedAd(INTER))

        strategy.stopLoading(INTER)
        assertFalse(strategy.hasLoadedAd(INTER))
        // After stopLoading, awaitLoadedAd fails at once with IllegalStateException instead of
        // suspending.
        assertTrue(runCatching { strategy.awaitLoadedAd(INTER) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun stopEndsAWaiterThatHasNoAdYet() = runTest {
        val (strategy, _) = loading(listOf(AdUnit("fallback", 1.0))) { false }
        // The only unit never fills, so this waiter stays suspended until stopLoading ends it with
        // IllegalStateException.
        val waiter = async { runCatching { strategy.awaitLoadedAd(INTER) } }
        runCurrent()
        strategy.stopLoading(INTER)
        runCurrent()
        assertTrue(waiter.isCompleted)
        assertTrue(waiter.await().exceptionOrNull() is IllegalStateException)
    }
}
