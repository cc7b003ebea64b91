/*
 * Tests ConfigRepositoryImpl against the local gateway. Every repository and cache a test builds
 * shares one in-memory storage and a clock the test moves by hand. uniqueIdGenerator counts its
 * ids in requestIds, which counts strategy fetches because init takes none. It calls onRequestId
 * first, so a test can hold a refresh inside it.
 */
package com.garsavan.internal.repository

import com.garsavan.API_KEY
import com.garsavan.APP_ID
import com.garsavan.GATEWAY_CONFIG
import com.garsavan.SdkTest
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.InMemoryLocalStorage
import java.net.ServerSocket
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigRepositoryImplTest : SdkTest() {
    private val storage = InMemoryLocalStorage()
    private var now = 1_000_000L
    private val clock = object : TimeProvider {
        override fun currentTimeMillis() = now
    }
    private var requestIds = 0
    private var onRequestId: () -> Unit = {}
    private val strategy = FetchStrategyResponse(FetchStrategyResponse.FormatStrategy(listOf(AdUnit("cached-unit"))))

    private fun repository(
        userId: String = "trial-user",
        mediationType: GarsavanMediationType = GarsavanMediationType.MAX,
        baseUrl: String = gateway.url,
    ) = ConfigRepositoryImpl(
        configApiClient = ConfigApiClient(API_KEY, APP_ID, baseUrl) { RemoteDebugLog.Noop },
        cacheManager = ConfigCache(storage, clock, userId),
        mediationType = mediationType,
        userId = userId,
        version = "2.4.3",
        timeZone = TimeZone.getDefault(),
        locale = Locale.US,
        timeProvider = clock,
        deviceInfoProvider = DeviceInfoProvider(app, SessionManager(storage, clock), CachedGaidProvider(DefaultGaidProvider(app), CoroutineScope(Dispatchers.IO))),
        uniqueIdGenerator = { onRequestId(); "request-${++requestIds}" },
    )

    /**
     * A fresh ConfigCache over the same storage, so this reads what was persisted for userId.
     */
    private fun cached(userId: String = "trial-user") = runBlocking { ConfigCache(storage, clock, userId).get() }

    /**
     * ServerSocket(0) takes TCP connections into its backlog but never answers, so init has to
     * give up on its own. Finishing in under 9 seconds shows the repository's own timeout ended
     * the wait.
     */
    @Test
    fun unansweredInitGivesUpAfterTheTimeoutAndForcesHoldout() = ServerSocket(0).use { silent ->
        val repository = repository(baseUrl = "http://127.0.0.1:${silent.localPort}")
        val started = System.currentTimeMillis()
        val result = runBlocking { repository.init() }

        assertTrue(System.currentTimeMillis() - started < 9_000)
        assertEquals(InitResponse.Holdout(cachedData = false, cacheTimestamp = null), result.initResponse)
        assertTrue(result.shouldDisablePreloading && result.isForcedHoldout && repository.isHoldout)
        assertEquals(false, repository.isInitSuccess)
    }

    @Test
    fun cacheFallbackIsPerUserAndRestoresTheStrategyOnlyOutsideHoldout() = runBlocking {
        // Closing the gateway makes init fail, so the cached entry is used. Its timestamp is now
        // at save time because the clock has not moved.
        gateway.close()
        ConfigCache(storage, clock, "trial-user").save(ConfigInitResponse(inHoldout = false), strategy, "cached-request")
        val trial = repository()
        val result = trial.init()
        assertEquals(InitResponse.Trial(cachedData = true, cacheTimestamp = now), result.initResponse)
        assertEquals("cached-request", trial.strategy!!.requestId)
        assertEquals(false, trial.isInitSuccess)

        // This overwrites the same user's entry with a holdout answer, and the cached strategy is
        // then not restored.
        ConfigCache(storage, clock, "trial-user").save(ConfigInitResponse(inHoldout = true), strategy, "cached-request")
        val holdout = repository()
        assertEquals(InitResponse.Holdout(cachedData = true, cacheTimestamp = now), holdout.init().initResponse)
        assertNull(holdout.strategy)

        // Entries are per user, so other-user finds none and preloading is disabled.
        assertTrue(repository(userId = "other-user").init().shouldDisablePreloading)
    }

    @Test
    fun mediationSettingsFollowTheMediationType() = runBlocking {
        // MAX reads the applovin JSON and LevelPlay reads the levelplay JSON. The levelplay JSON
        // has no override key, hence null.
        assertEquals(MediationSettings(true, false, "floorKey"), repository().init().mediationSettings)
        assertEquals(MediationSettings(false, true, null), repository(mediationType = GarsavanMediationType.LevelPlay).init().mediationSettings)
        // With the key removed from the applovin JSON, the MAX settings carry the fixed key
        // asserted next instead.
        gateway.configure(GATEWAY_CONFIG.replace(""","overrideBidFloorKey":"floorKey"""", ""))
        assertEquals("jC7Fp", repository().init().mediationSettings!!.overrideKey)
    }

    @Test
    fun refreshCachesAndSwitchesToTheStrategyThenWaitsForTheCooldown() = runBlocking {
        val repository = repository().apply { init() }
        // The first refresh fetches a strategy, switches the repository to it and caches its
        // request id.
        repository.refreshCache()
        assertEquals("request-1", repository.strategy!!.requestId)
        assertEquals("request-1", cached()!!.strategyRequestId)

        // 119,999 ms after the fetch, nothing is requested. At 120,000 ms a second strategy,
        // request-2, is fetched.
        now += 119_999
        repository.refreshCache()
        assertEquals(1, requestIds)
        now += 1
        repository.refreshCache()
        assertEquals("request-2", repository.strategy!!.requestId)
    }

    @Test
    fun refreshSkipsWhileAnotherIsInFlight() = runBlocking {
        val repository = repository().apply { init() }
        val inFlight = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The first refresh, on an IO thread, blocks inside id generation. The second call must
        // return while the first is held, because release only counts down after it; a waiting
        // second call would hang the test.
        onRequestId = { inFlight.countDown(); release.await() }
        val first = async(Dispatchers.IO) { repository.refreshCache() }
        inFlight.await()
        repository.refreshCache()
        release.countDown()
        first.await()
        assertEquals(1, requestIds)
    }

    @Test
    fun holdoutRefreshCachesInitAloneAndMissingStrategyLeavesTheCache() = runBlocking {
        // holdout-user is in holdoutUsers, so refresh fetches no strategy but still caches the
        // init answer with no strategy.
        repository(userId = "holdout-user").apply { init() }.refreshCache()
        assertEquals(0, requestIds)
        val holdoutEntry = cached("holdout-user")!!
        assertTrue(holdoutEntry.initResponse.inHoldout)
        assertNull(holdoutEntry.strategyResponse)

        // Without the format lines, the strategy answer holds only a requestId. Refresh then
        // fetches once but caches nothing and leaves the strategy null.
        gateway.configure(GATEWAY_CONFIG.lines().filterNot { it.startsWith("interstitial=") || it.startsWith("rewarded=") }.joinToString("\n"))
        val serving = repository().apply { init() }
        serving.refreshCache()
        assertEquals(1, requestIds)
        assertNull(cached())
        assertNull(serving.strategy)
        assertFalse(serving.isHoldout)
    }
}
