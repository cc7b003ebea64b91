package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.ConfigDeviceInfo
import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull

class ConfigRepositoryImpl(
    private val configApiClient: ConfigApiClient,
    private val cacheManager: ConfigCache,
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType,
    private val userId: String,
    private val version: String,
    private val timeZone: TimeZone,
    private val locale: Locale,
    private val timeProvider: TimeProvider,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val isNetworkAvailable: () -> Boolean = { true },
    private val uniqueIdGenerator: () -> String = { UUID.randomUUID().toString() },
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop }
) : ConfigRepository {

    companion object {
        private const val TAG = "ConfigRepository"
    }

    // State - updated by init()
    private var holdout: Boolean = true
    // Stays null until init() returns. After that it is true only for a live Init response.
    private var initSuccess: Boolean? = null  // null = not yet initialized
    override val isHoldout: Boolean get() = holdout
    override val isInitSuccess: Boolean? get() = initSuccess

    // Last Init response written to the cache by this process, so an unchanged Init
    // is not written again.
    @Volatile
    private var lastCachedInit: ConfigInitResponse? = null

    // Background-refresh cooldown and in-flight guard.
    @Volatile
    private var lastStrategyFetchTime: Long? = null

    private val refreshInProgress = AtomicBoolean(false)

    private var _mediationSettings: MediationSettings? = null
    override val mediationSettings: MediationSettings? get() = _mediationSettings

    private var _registeredAdUnits: AdUnitsRegistered? = null
    override val registeredAdUnits: AdUnitsRegistered? get() = _registeredAdUnits

    // Strategy state - updated by init() and by the background cache refresh
    @Volatile
    private var _strategy: Strategy? = null
    override val strategy: Strategy? get() = _strategy

    // The current strategy's requestId, or a session requestId generated once per instance.
    override val requestId: String get() = _strategy?.requestId ?: sessionRequestId

    // The last live Init response; reused by the background cache refresh instead of refetching.
    @Volatile
    private var successfulInitResponse: ConfigInitResponse? = null

    private var rescueCacheSignalled = false

    // Lazy, so the id is generated at most once per instance and only if no strategy supplies one.
    private val sessionRequestId: String by lazy {
        uniqueIdGenerator()
    }

    // ===== Public Methods =====

    override suspend fun init(): ConfigInitResult {
        GarsavanLogger.info(TAG, "Initializing...")

        // Five seconds for the whole Init attempt. A timeout, offline device or failed call all
        // give null, and init then falls back to the cache.
        val response = withTimeoutOrNull(ConfigRepository.FIRST_INIT_TIMEOUT_MS) { fetchInitOnce() }

        if (response != null) {
            return applyInitResponse(
                response,
                usedCachedData = false,
                cacheTimestamp = null
            )
        }

        GarsavanLogger.warn(TAG, "Init API unavailable, trying cache")

        // Fallback to cache only
        val cachedEntry = cacheManager.get()

        if (cachedEntry != null) {
            GarsavanLogger.info(TAG, "Using cached Init response (timestamp: ${cachedEntry.timestamp})")
            val result = applyInitResponse(
                cachedEntry.initResponse,
                usedCachedData = true,
                cacheTimestamp = cachedEntry.timestamp
            )
            // Restore the cached strategy under the requestId it was cached with, falling back
            // to the session requestId. Skipped on cached Holdout.
            if (!cachedEntry.initResponse.inHoldout) {
                // This runs after applyInitResponse, which never sets the strategy. The cached
                // strategy is restored only on this cache path.
                cachedEntry.strategyResponse?.let { strategyResponse ->
                    _strategy = Strategy.fromResponse(
                        requestId = cachedEntry.strategyRequestId ?: sessionRequestId,
                        apiResponse = strategyResponse
                    )
                }
            }
            return result
        }

        // No live response and no valid cache: continue in Holdout.
        GarsavanLogger.warn(TAG, "No valid cache, forcing HOLDOUT")
        remoteDebugLog().error(
            "config_init_forced_holdout",
            "Config Init API failed and no valid cache; forcing HOLDOUT"
        )
        // Without any response, the process is forced into Holdout and preloading is disabled.
        holdout = true
        initSuccess = false
        return ConfigInitResult(
            initResponse = InitResponse.Holdout(cachedData = false, cacheTimestamp = null),
            usedCachedData = false,
            cacheTimestamp = null,
            mediationSettings = null,
            registeredAdUnits = null,
            shouldDisablePreloading = true
        )
    }

    /**
     * Single attempt at fetching Init from the configuration server. Returns the response on success or null
     * when offline or on any failure.
     */
    private suspend fun fetchInitOnce(): ConfigInitResponse? = guardedApiCall(
        "Device offline, skipping Init API call",
        "Init API error"
    ) {
        configApiClient.fetchInit(buildInitRequest())
    }

    private suspend fun <T> guardedApiCall(
        offlineMessage: String,
        errorPrefix: String,
        call: suspend () -> Result<T>
    ): T? {
        // When offline, the call is never made, and this is logged at info rather than as an
        // error.
        if (!isNetworkAvailable()) {
            GarsavanLogger.info(TAG, offlineMessage)
            return null
        }
        return try {
            // A failed Result becomes null, the same as a thrown exception, so callers see one
            // "unavailable" value.
            call().getOrNull()
        } catch (cancellation: CancellationException) {
            // Rethrow so coroutine cancellation isn't swallowed by the catch-all and treated
            // as a config-API failure.
            throw cancellation
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "$errorPrefix: ${e.message}")
            null
        }
    }

    private fun buildInitRequest(): ConfigInitRequest =
        ConfigInitRequest(
            userId = userId,
            deviceInfo = createDeviceInfo(deviceCountry = deviceInfoProvider.country.orEmpty())
        )

    private fun buildStrategyRequest(requestId: String, countryCode: String): FetchStrategyRequest =
        FetchStrategyRequest(
            userId = userId,
            requestId = requestId,
            deviceInfo = createDeviceInfo(deviceCountry = countryCode)
        )

    /**
     * Apply init response to internal state and return typed result.
     */
    private suspend fun applyInitResponse(
        response: ConfigInitResponse,
        usedCachedData: Boolean,
        cacheTimestamp: Long?
    ): ConfigInitResult {
        // Only a live response is kept for the background cache refresh.
        if (!usedCachedData) {
            // A cached response is never stored here, so the background refresh fetches Init live
            // rather than re-caching stale data.
            successfulInitResponse = response
        }
        // Update internal state
        holdout = response.inHoldout
        // A cached fallback leaves initSuccess false, while holdout still follows the cached
        // response.
        initSuccess = !usedCachedData // only a live response counts as success
        _registeredAdUnits = response.adUnitsRegistered
        _mediationSettings = extractMediationSettings(response)

        return ConfigInitResult(
            initResponse = if (response.inHoldout) {
                InitResponse.Holdout(usedCachedData, cacheTimestamp)
            } else {
                InitResponse.Trial(usedCachedData, cacheTimestamp)
            },
            usedCachedData = usedCachedData,
            cacheTimestamp = cacheTimestamp,
            mediationSettings = _mediationSettings,
            registeredAdUnits = _registeredAdUnits
        )
    }

    /**
     * Should we re-fetch strategy in the background? Skip if a refresh was attempted recently.
     *
     * @return true when the two-minute cooldown has elapsed (or no fetch has happened yet), false to skip.
     */
    private fun isStrategyRefreshDue(): Boolean {
        // No previous attempt in this instance means a refresh is always due.
        val last = lastStrategyFetchTime ?: return true
        val elapsed = timeProvider.currentTimeMillis() - last
        // Two minutes. For example, a last fetch at 1_000_000 and now 1_119_999 gives 119_999
        // elapsed, so the refresh is not due yet.
        return elapsed >= ConfigRepository.STRATEGY_REFRESH_COOLDOWN_MS
    }

    /**
     * Background cache refresh: warm the disk cache for next-session use.
     *
     * Skipped while another refresh is running or within the cooldown period. Failures are
     * logged and never thrown; cancellation is propagated.
     */
    override suspend fun refreshCache() {
        // Only one refresh runs at a time. The early return happens before the flag is owned, so
        // it must not reset it.
        if (!refreshInProgress.compareAndSet(false, true)) {
            GarsavanLogger.debug(TAG, "Cache refresh already in progress, skipping")
            return
        }
        try {
            if (!isStrategyRefreshDue()) {
                GarsavanLogger.debug(TAG, "Cache refresh skipped - within cooldown period")
                return
            }
            try {
                attemptCacheRefresh()
            } finally {
                // Stamp cooldown even on failure so a failing endpoint isn't retried immediately.
                lastStrategyFetchTime = timeProvider.currentTimeMillis()
            }
        } catch (cancellation: CancellationException) {
            // Rethrow coroutine cancellation so the calling scope can unwind.
            throw cancellation
        } catch (e: Exception) {
            // Never throw from cache refresh - it's background best-effort.
            GarsavanLogger.debug(TAG, "Cache refresh failed (non-blocking): ${e.message}")
        } finally {
            // Clears the flag on every path out of the try, including the cooldown skip, failures
            // and cancellation.
            refreshInProgress.set(false)
        }
    }

    /**
     * Body of [refreshCache] — runs under the in-flight and cooldown guards.
     *
     *  - Uses the last live Init response, or fetches Init once; gives up when none is available.
     *  - When both the process and the Init response are in Holdout, no strategy is fetched.
     *  - Otherwise fetches a strategy; a response without ad units counts as unavailable.
     *  - Without a strategy: a process serving ads leaves the cache for a retry; otherwise the
     *    Init response alone is cached, unless it was already written.
     *  - With a strategy: the Init response, strategy and its requestId are cached together, and
     *    a process serving ads also switches to the new strategy.
     */
    private suspend fun attemptCacheRefresh() {
        // Read before any refresh work. It is true only after a live Init, which is what decides
        // whether the rescue signal may fire.
        val initWasServable = initSuccess == true
        val initResponse = successfulInitResponse
            ?: fetchInitOnce()?.also { successfulInitResponse = it }
            ?: run {
                // Init unavailable; nothing to cache.
                return
            }

        // Holdout is read once at the start. This decides both whether a strategy is fetched and
        // whether the live strategy is swapped.
        val servingAds = !holdout

        // Holdout confirmed by both the current process and Init — no strategy fetched, no ads.
        val isConfirmedHoldout = !servingAds && initResponse.inHoldout

        val bundle: Pair<String, FetchStrategyResponse>? = if (isConfirmedHoldout) {
            null
        } else {
            // Each attempt gets a new requestId. That id is cached alongside the strategy so a
            // later cached start can restore it.
            val strategyRequestId = uniqueIdGenerator()
            val strategyResponse = fetchStrategyOnce(strategyRequestId)
            // Treat a response without ad units as unavailable.
            if (strategyResponse != null && strategyResponse.hasAdUnits()) {
                strategyRequestId to strategyResponse
            } else {
                null
            }
        }

        if (bundle == null) {
            // In a serving process, writing Init alone could pair the new Init with an outdated
            // cached strategy, so the cache is left untouched.
            if (servingAds) {
                // Strategy refresh is missing; retry next cycle rather than cache Init alone.
                GarsavanLogger.warn(TAG, "Cache refresh: strategy unavailable, leaving cache for retry")
                return
            }

            // Identity check, not equality: a freshly fetched Init with equal content is a
            // different instance and is still written. Only the very object last saved is skipped.
            if (initResponse === lastCachedInit) {
                return
            }
            cacheManager.save(initResponse)
            lastCachedInit = initResponse
            GarsavanLogger.info(TAG, "Cache refresh: cache is fresh for next session")
            signalFirstRescueCacheRefreshIfNeeded(initWasServable)
            return
        }

        val (strategyRequestId, strategyResponse) = bundle

        // Write the paired triple.
        cacheManager.save(initResponse, strategyResponse, strategyRequestId)
        lastCachedInit = initResponse

        // A process that is serving ads also switches to the freshly fetched strategy.
        if (servingAds) {
            // A Holdout process whose refreshed Init says Trial still caches the strategy for next
            // session but does not switch to it now.
            _strategy = Strategy.fromResponse(strategyRequestId, strategyResponse)
        }

        GarsavanLogger.info(TAG, "Cache refresh: cache is fresh for next session")
        signalFirstRescueCacheRefreshIfNeeded(initWasServable)
    }

    private fun signalFirstRescueCacheRefreshIfNeeded(initWasServable: Boolean) {
        // Fires at most once per instance, and only when init did not succeed live.
        if (initWasServable || rescueCacheSignalled) return
        rescueCacheSignalled = true
        remoteDebugLog().info(
            "config_init_cache_refreshed",
            "Background config cache refresh succeeded after first-init fallback"
        )
    }

    private suspend fun fetchStrategyOnce(strategyRequestId: String): FetchStrategyResponse? = guardedApiCall(
        "Device offline, skipping Fetch Strategy API call",
        "Fetch Strategy error"
    ) {
        configApiClient.fetchStrategy(
            buildStrategyRequest(strategyRequestId, deviceInfoProvider.country.orEmpty())
        )
    }

    /**
     * Extract mediation-specific settings based on the configured mediation type.
     */
    private fun extractMediationSettings(response: ConfigInitResponse): MediationSettings? {
        // The result is null when the response has no block for the configured mediation type.
        return when (mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> response.applovin?.let { applovin ->
                MediationSettings(
                    autoRetryHighCpm = applovin.autoRetryHighCpm,
                    backToBackHighCpm = applovin.backToBackHighCpm,
                    overrideKey = applovin.overrideBidFloorKey.takeIf { !it.isNullOrBlank() } ?: "jC7Fp"
                )
            }
            // LevelPlay settings carry no override key.
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> response.levelplay?.let { levelplay ->
                MediationSettings(
                    autoRetryHighCpm = levelplay.autoRetryHighCpm,
                    backToBackHighCpm = levelplay.backToBackHighCpm
                )
            }
        }
    }

    private fun createDeviceInfo(deviceCountry: String): ConfigDeviceInfo {
        return ConfigDeviceInfo(
            timezone = timeZone.id,
            language = locale.toLanguageTag(),
            osVersion = version,
            originalOS = version,
            country = deviceCountry,
            platform = "android"
        )
    }
}
