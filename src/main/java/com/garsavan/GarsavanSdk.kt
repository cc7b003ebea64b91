package com.garsavan

import android.content.Context
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.backend.model.InitSettingsPayload
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import java.io.UnsupportedEncodingException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Main entry point for the Garsavan SDK.
 * Handles initialization, ads, and analytics.
 *
 * Dependencies are obtained from the DependencyContainer.
 */
public object GarsavanSdk {
    private const val TAG = "GarsavanSdk"

    /**
     * Global analytics manager for the SDK.
     */
    private val _analytics: GarsavanAnalytics
        get() = DependencyContainer.analytics

    /**
     * Reading before initialization surfaces as UninitializedPropertyAccessException; it is
     * rethrown as IllegalStateException with the original as its cause.
     */
    @JvmStatic
    public val analytics: GarsavanAnalytics
        get() = try {
            _analytics
        } catch (e: UninitializedPropertyAccessException) {
            throw IllegalStateException("`GarsavanSdk.Analytics` cannot be accessed before initialization. Please call `GarsavanSdk.initialize()` first.", e)
        }

    /**
     * Global ads manager for the SDK.
     */
    private val _ads: GarsavanAdsInternal
        get() = DependencyContainer.garsavanAds

    /**
     * Same translation as analytics. In analytics-only mode, reaching this getter depends on the
     * container, not on this object.
     */
    @JvmStatic
    public val ads: GarsavanAds
        get() = try {
            _ads
        } catch (e: UninitializedPropertyAccessException) {
            throw IllegalStateException("`GarsavanSdk.Ads` cannot be accessed before initialization. Please call `GarsavanSdk.initialize()` first with a valid `GarsavanMediationInfo`.", e)
        }

    /**
     * Smart floors instance created during SDK initialization.
     * Contains user group and holdout information.
     */
    @Volatile
    internal var smartFloors: GarsavanSmartFloors? = null

    /**
     * Job for the initialization coroutine, used to prevent concurrent initializations.
     */
    private var initJob: Job? = null

    /**
     * Initializes the SDK with the given configuration.
     *
     * @param context The Android context.
     * @param initConfig Configuration for SDK initialization.
     * @param mediationInfo The mediation SDK info. Use null for analytics-only mode.
     * @param callback Callback invoked with the initialization result.
     */
    @Synchronized
    @JvmStatic
    @Throws(UnsupportedEncodingException::class)
    public fun initialize(context: Context, initConfig: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo?, callback: GarsavanInitCallback?) {
        initialize(context, initConfig, mediationInfo, callback, null, null)
    }

    /**
     * Initializes the SDK with the given configuration.
     *
     * @param context The Android context.
     * @param initConfig Configuration for SDK initialization.
     * @param mediationInfo The mediation SDK info. Use null for analytics-only mode.
     * @param callback Callback invoked with the initialization result.
     * @param cmpFlowSettings Optional CMP flow settings, used for MAX SDK only.
     * @param onCmpFlowComplete Optional callback invoked when CMP flow completes (MAX SDK only).
     */
    @Synchronized
    @JvmStatic
    @Throws(UnsupportedEncodingException::class)
    public fun initialize(
        context: Context,
        initConfig: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        callback: GarsavanInitCallback?,
        cmpFlowSettings: GarsavanCmpFlowSettings?,
        onCmpFlowComplete: ((String) -> Unit)?
    ) {
        // Validate input parameters
        checkInitParameters(
            apiKey = initConfig.apiKey,
            appId = initConfig.appId
        )

        // Initialize dependency container with configuration
        try {
            // Failures are logged remotely and rethrown unchanged, so the caller sees the original
            // exception and no later step runs.
            DependencyContainer.init(context, initConfig, mediationInfo)
        } catch (t: Throwable) {
            GarsavanLogger.error(TAG, "DependencyContainer.init failed: ${t::class.simpleName}: ${t.message}", t, remote = true)
            throw t
        }

        // Use the internal user ID from the container if available, otherwise fall back to the one in config
        val effectiveUserId = DependencyContainer.internalUserId ?: initConfig.internalUserId

        // Store CMP flow settings and callback in the AppLovin initializer (MAX SDK only)
        DependencyContainer.applovinInitializer.cmpFlowSettings = null
        // Both fields are cleared on every call so CMP settings from an earlier MAX call never
        // carry over into a later non-MAX or null-mediation call.
        DependencyContainer.applovinInitializer.onCmpFlowComplete = null
        
        if (mediationInfo?.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            DependencyContainer.applovinInitializer.cmpFlowSettings = cmpFlowSettings
            DependencyContainer.applovinInitializer.onCmpFlowComplete = onCmpFlowComplete
        }

        // Analytics-only mode returns before the in-progress and already-initialized checks. The
        // callback runs synchronously on the caller's thread with null smart floors.
        if (mediationInfo == null) {
            GarsavanLogger.info(TAG, "SDK initialized in analytics-only mode (no mediationInfo provided)")
            callback?.onInit(GarsavanInitResponse(null, effectiveUserId = effectiveUserId))
            return
        }

        // Prevent multiple concurrent initializations
        if (initJob?.isActive == true) {
            // The initialize overloads are @Synchronized, so this check and the initJob assignment
            // below cannot interleave. The callback passed to this call is never invoked.
            GarsavanLogger.info(TAG, "SDK initialization already in progress")
            return
        }

        val existingSmartFloors = smartFloors
        // smartFloors is set once the job ends, on success or by the holdout fallback. Later calls
        // reuse it without another network init, though DependencyContainer.init still runs first.
        if (existingSmartFloors != null) {
            GarsavanLogger.info(TAG, "SDK already initialized")
            callback?.onInit(GarsavanInitResponse(smartFloors = existingSmartFloors, effectiveUserId = effectiveUserId))
            return
        }

        val mainHandler = AndroidHandler.createHandler()
        // The start time is taken before launch, so the logged duration includes time the
        // coroutine waits to be scheduled.
        val sdkInitStartTime = DependencyContainer.timeProvider.currentTimeMillis()

        initJob = DependencyContainer.sdkScope.launch {
            try {
                val result = initialize(
                    initConfig = initConfig,
                    configRepository = DependencyContainer.configRepository
                )

                // Create smart floors instance and store it
                val smartFloors = GarsavanSmartFloors(
                    userGroup = result.initResponse.userGroup,
                    isHoldout = result.isForcedHoldout
                )
                // This is stored before the ads init and callback, so a call arriving after the
                // job finishes sees it through the @Volatile field.
                this@GarsavanSdk.smartFloors = smartFloors

                val smartFloorResponse = GarsavanInitResponse(smartFloors, effectiveUserId = effectiveUserId)

                // join() holds the callback until ads initialization has finished.
                _ads.init(result = Result.success(result), effectiveUserId = effectiveUserId).join()

                val initializationDuration = DependencyContainer.timeProvider.currentTimeMillis() - sdkInitStartTime
                GarsavanLogger.info(TAG, "SDK initialization completed in ${initializationDuration}ms (group: ${result.initResponse.userGroup}, usedCachedData: ${result.usedCachedData})")

                // The callback is posted through mainHandler rather than invoked on the
                // coroutine's thread.
                mainHandler.post {
                    callback?.onInit(smartFloorResponse)
                }

                // This is a separate coroutine, so a failure while logging the event is not caught
                // by the catch below and cannot trigger the holdout fallback.
                DependencyContainer.sdkScope.launch {
                    emitSdkInitializeCompletedEvent(result = Result.success(result), initializationLatencyMs = initializationDuration)
                }
            } catch (e: Exception) {
                // Any Exception, including CancellationException, ends in the holdout fallback.
                GarsavanLogger.error(TAG, "Unexpected error during initialization: ${e.message}", e)

                DependencyContainer.eventRepository.logSdkInitializeFailedEvent(reason = e.message ?: "Unexpected error")
                DependencyContainer.remoteDebugLog.error("sdk_initialize_unexpected_error", "Unexpected error during SDK initialization", e)

                // Create fallback smart floors instance with holdout group
                val fallbackSmartFloors = GarsavanSmartFloors(
                    userGroup = GarsavanUserGroup.HOLDOUT,
                    isHoldout = true
                )
                // The fallback is cached like a real result, so later initialize calls return
                // holdout without retrying.
                this@GarsavanSdk.smartFloors = fallbackSmartFloors

                mainHandler.post {
                    callback?.onInit(GarsavanInitResponse(fallbackSmartFloors, effectiveUserId = effectiveUserId))
                }
            }
        }
    }

    private suspend fun emitSdkInitializeCompletedEvent(result: Result<ConfigInitResult>, initializationLatencyMs: Long) {
        val configInitResult = result.getOrNull()

        // A failed result is reported as holdout and not completed, with no settings or cache
        // timestamp.
        if (configInitResult == null) {
            DependencyContainer.eventRepository.logSdkInitializeCompletedEvent(
                isHoldoutGroup = true,
                completedInitialized = false,
                initialSettings = null,
                cacheTimestamp = null,
                initializationLatencyMs = initializationLatencyMs
            )
            return
        }

        val initResponse = configInitResult.initResponse
        val mediationSettings = configInitResult.mediationSettings
        val registeredAdUnits = configInitResult.registeredAdUnits
        val usedCachedData = configInitResult.usedCachedData
        val cacheTimestamp = configInitResult.cacheTimestamp
        // Convert mediation settings to InitSettingsPayload
        val initialSettings = mediationSettings?.let {
            InitSettingsPayload(
                autoRetryHighCpm = it.autoRetryHighCpm,
                backToBackHighCpm = it.backToBackHighCpm,
                adUnitsRegistered = registeredAdUnits?.let {
                    // Each value is the number of ad units registered for that format. With no
                    // registered units, the map is empty.
                    mapOf(
                        "interstitial" to it.interstitial.size,
                        "rewarded" to it.rewarded.size,
                        "banner" to it.banner.size,
                        "mrec" to it.mrec.size,
                        "appOpen" to it.appOpen.size
                    )
                } ?: emptyMap()
            )
        }

        // completedInitialized is true only for fresh data. cacheTimestamp is sent only when
        // cached data was used.
        DependencyContainer.eventRepository.logSdkInitializeCompletedEvent(
            isHoldoutGroup = initResponse.userGroup == GarsavanUserGroup.HOLDOUT,
            completedInitialized = !usedCachedData,
            initialSettings = initialSettings,
            cacheTimestamp = if (usedCachedData) cacheTimestamp else null,
            initializationLatencyMs = initializationLatencyMs
        )
    }

    /**
     * Initializes the SDK with the given configuration.
     *
     * @param initConfig Configuration for SDK initialization.
     * @param configRepository Repository that loads the configuration.
     * @return Initialization result containing user group and cache status.
     */
    private suspend fun initialize(
        initConfig: GarsavanInitConfig,
        configRepository: ConfigRepository,
    ): ConfigInitResult {
        // The monitor runs concurrently and is not awaited. It keeps running even if
        // configRepository.init() throws.
        DependencyContainer.sdkScope.launch {
            monitorSdkInitialization()
        }

        val cfg = configRepository.init()

        // Mask certain characters of the api key so that it's not shown up in the logcat.
        val maskedKey = initConfig.apiKey.take(4) +
                "*".repeat((initConfig.apiKey.length - 8).coerceAtLeast(0)) +
                initConfig.apiKey.takeLast(4)

        // This keeps the first and last 4 characters and stars the rest. For example,
        // "abcd1234efgh" (12 chars) becomes "abcd****efgh". Keys of 8 characters or fewer get no
        // asterisks.
        GarsavanLogger.info(
            TAG,
            "SDK initialized with:\n" +
                "  - API Key: $maskedKey\n" +
                "  - App ID: ${initConfig.appId}\n" +
                "  - Base Endpoint: ${DependencyContainer.baseEndpoint}\n" +
                "  - User Group: ${cfg.initResponse.userGroup}\n" +
                "  - Used Cached Data: ${cfg.usedCachedData}"
        )

        return cfg
    }

    /**
     * Warns, locally and in the remote debug log, when initialization has not finished within
     * [ConfigRepository.FIRST_INIT_TIMEOUT_MS].
     */
    private suspend fun monitorSdkInitialization() {
        delay(ConfigRepository.FIRST_INIT_TIMEOUT_MS)
        if (smartFloors == null) {
            val message = "SDK initialization has not finished after ${ConfigRepository.FIRST_INIT_TIMEOUT_MS}ms"
            GarsavanLogger.warn(TAG, message)
            DependencyContainer.remoteDebugLog.info("sdk_initialize_slow", message)
        }
    }

    /**
     * Validates the parameters used for SDK initialization.
     *
     * @param apiKey The API key.
     * @param appId The App ID.
     * @throws IllegalArgumentException if any parameter is invalid.
     */
    private fun checkInitParameters(apiKey: String, appId: String) {
        // Only empty strings are rejected; whitespace-only values pass. This runs before
        // DependencyContainer.init, so invalid input throws with no state changed.
        if (apiKey.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: ApiKey is empty")
            throw IllegalArgumentException("ApiKey must be set before initializing")
        }

        if (appId.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: AppId is empty")
            throw IllegalArgumentException("AppId must be set before initializing")
        }
    }
}
