/*
 * Builds and holds the SDK's shared objects as one process-wide singleton. init wires storage,
 * session, the network clients, event reporting and analytics, and adds the ad stack on top when
 * mediation info is supplied. Most components are lateinit properties assigned in a fixed order
 * inside init, so reading them before init throws; a few are lazy and built on first access. Later
 * components reach earlier ones through lambdas such as { remoteDebugLog }, so they see values
 * assigned after they were constructed. A second init can only add the ad stack to an
 * analytics-only setup and never replaces the first config or context.
 */
package com.garsavan.internal.di

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.sdk.AppLovinSdk
import com.garsavan.BuildConfig
import com.garsavan.GarsavanAnalytics
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanPrivacySettings
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.internal.adapter.AdInstanceManagerImpl
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInitializer
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.AnalyticsImpl
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.debug.AxiomDebugLogClient
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.debug.RemoteDebugLogImpl
import com.garsavan.internal.debug.UserSampler
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TestUserChecker
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Wires up the SDK's dependency graph.
 */
internal object DependencyContainer {

    private const val TAG = "DependencyContainer"

    /**
     * Debug system properties are read through AndroidHandler. The first forces remote logging for
     * users who are not sampled, and the second overrides the log endpoint when it is non-empty.
     */
    private const val PROPERTY_REMOTE_DEBUG_LOG_FORCE = "debug.garsavan.remote_log_force"
    private const val PROPERTY_AXIOM_URL = "debug.garsavan.axiom_url"

    // Percentage of users auto-enrolled in remote debug logging, sampled per user id.
    private const val REMOTE_DEBUG_SAMPLE_PERCENT = 1

    /**
     * Each scope gets its own SupervisorJob, so a failed coroutine cancels neither its siblings
     * nor the other scope. Ad components run in adsScope, while the events client, analytics and
     * debug log run in sdkScope.
     */
    val sdkScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())
    val adsScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    val timeProvider: TimeProvider by lazy { SystemTimeProvider() }

    /**
     * Built on first access, which happens during init when EventsApiClient is constructed. It
     * observes the whole-process lifecycle rather than any single activity.
     */
    val applicationLifecycleObserver: ApplicationLifecycleObserver by lazy {
        ApplicationLifecycleObserver(
            externalScope = sdkScope,
            lifecycle = ProcessLifecycleOwner.get().lifecycle,
        )
    }

    val testUserChecker: TestUserChecker by lazy { TestUserChecker() }

    /**
     * It has no private setter and is assigned last in initializeAdsComponents, so it exists only
     * once the full ad stack does. In analytics-only mode it stays unassigned.
     */
    lateinit var garsavanAds: GarsavanAdsInternal
    lateinit var context: Context
        private set
    lateinit var storage: LocalStorage
        private set
    lateinit var sessionManager: SessionManager
        private set
    lateinit var connectivityMonitor: ConnectivityMonitor
        private set
    lateinit var eventsApiClient: EventsApiClient
        private set
    lateinit var deviceInfoProvider: DeviceInfoProvider
        private set
    lateinit var eventRepository: EventRepository
        private set

    // Set at init; shared by the events and config API clients.
    lateinit var baseEndpoint: String
        private set

    /** Null until [init] runs. */
    val internalUserId: String? get() = storedConfig?.internalUserId

    lateinit var configApiClient: ConfigApiClient
        private set
    lateinit var analytics: GarsavanAnalytics

    lateinit var applovinFunctions: GarsavanApplovinFunctions
    lateinit var configRepository: ConfigRepository
        private set
    lateinit var mediationInitializer: MediationInitializer
        private set
    lateinit var fullscreenAdapter: FullscreenAdapter
        private set
    lateinit var interstitialAdLoader: FullscreenAdLoader
        private set
    lateinit var rewardedAdLoader: FullscreenAdLoader
        private set

    /**
     * Stays null in analytics-only mode. It is set once by initializeAdsComponents and is not
     * changed by later init calls.
     */
    var mediationType: GarsavanMediationInfo.GarsavanMediationType? = null
        private set

    /**
     * isInitialized marks that the base graph exists, and isAdsInitialized separately marks the ad
     * stack. Keeping them apart lets a later init upgrade an analytics-only setup exactly once.
     */
    private var isInitialized = false
    private var isAdsInitialized = false

    /**
     * Provides the current foreground activity. Defaults to the activity tracked
     * by the lifecycle callbacks when not set before [init].
     */
    var currentActivityProvider: (() -> Activity?)? = null

    // The config passed to the first [init]. Kept so that subsequent inits reuse the
    // original config instead of swapping it.
    private var storedConfig: GarsavanInitConfig? = null

    // Tracks the current foreground activity automatically via lifecycle callbacks.
    private var trackedActivityRef: WeakReference<Activity>? = null

    /**
     * Keeps a weak reference to the most recently resumed activity and clears it when that same
     * activity pauses. The weak reference avoids holding an activity past its lifetime.
     */
    private val foregroundActivityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            trackedActivityRef = WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // The identity check stops a late pause of an older activity from clearing a newer
            // one. For example, if B resumes (ref = B) and A's pause arrives afterwards, ref stays
            // B.
            if (trackedActivityRef?.get() === activity) {
                trackedActivityRef = null
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Resolves the AppLovin instance at call time from the application context. It must not be
     * invoked before init assigns context, even though applovinInitializer can be created earlier.
     */
    private val applovinSdkProvider: () -> AppLovinSdk = { AppLovinSdk.getInstance(context) }

    val applovinInitializer: ApplovinInitializer by lazy { ApplovinInitializer(applovinSdkProvider) }
    val uniqueIdGenerator: UniqueIdGenerator by lazy { UniqueIdGenerator() }
    val privacySettings: GarsavanPrivacySettings by lazy { PrivacySettings() }

    @Synchronized
    @Throws(UnsupportedEncodingException::class)
    fun init(context: Context, config: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo?) {
        if (isInitialized) {
            // A different config on a later call is ignored; the first call's config is kept.
            if (storedConfig != config) {
                GarsavanLogger.error(TAG, "init called with a different GarsavanInitConfig than the original; keeping the original config")
            }

            // Upgrade from analytics-only to full ads init if needed
            val config = storedConfig
            // Only the stored config is used here, and the config and context passed to this call
            // are ignored. Once ads are initialized, a later mediationInfo, even of a different
            // type, is also ignored.
            if (mediationInfo != null && !isAdsInitialized && config != null) {
                GarsavanLogger.info(TAG, "Upgrading from analytics-only to full mode with ads")
                initializeAdsComponents(config, mediationInfo)
                isAdsInitialized = true
            }
            return
        }

        storedConfig = config

        this.context = context.applicationContext
        // The endpoint always comes from the PROD environment for this app id. The debug log, by
        // contrast, resolves its environment from the app id.
        this.baseEndpoint = ProdOrDevEnvironment.PROD.provide(config.appId)

        // Auto-register the foreground activity tracker so the SDK can find the current
        // activity. A failed registration is logged and init continues.
        runCatching {
            (context.applicationContext as? Application)?.apply {
                // Unregistering first keeps the singleton tracker registered at most once on this
                // Application.
                unregisterActivityLifecycleCallbacks(foregroundActivityTracker)
                registerActivityLifecycleCallbacks(foregroundActivityTracker)
                // An activity passed in as context is already on screen, so it is seeded directly
                // instead of waiting for its next onActivityResumed.
                if (context is Activity) {
                    trackedActivityRef = WeakReference(context)
                }
                // A provider assigned before init wins. The tracker-backed default is installed
                // only when none exists.
                if (currentActivityProvider == null) {
                    currentActivityProvider = { trackedActivityRef?.get() }
                }
            }
        }.onFailure {
            GarsavanLogger.warn(TAG, "Failed to register ActivityLifecycleCallbacks: ${it.message}", it)
        }

        connectivityMonitor = ConnectivityMonitor(this.context)

        // Fall back to in-memory storage if DataStore init fails.
        storage = try {
            LocalStorageImpl(this.context)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "DataStore init failed, falling back to in-memory storage", e)
            InMemoryLocalStorage()
        }

        sessionManager = try {
            // The fallback gives SessionManager its own fresh InMemoryLocalStorage, separate from
            // the shared storage used by every other component.
            SessionManager(storage, timeProvider)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "SessionManager init failed, falling back to defaults", e)
            SessionManager(InMemoryLocalStorage(), timeProvider)
        }

        // remoteDebugLogProvider is a lambda because remoteDebugLog is still Noop at this point
        // and is replaced a few steps later. The client reads whichever value is current at call
        // time.
        eventsApiClient = EventsApiClient(
            scope = sdkScope,
            apiKey = config.apiKey,
            baseUrl = baseEndpoint,
            timeProvider = timeProvider,
            applicationLifecycleObserver = applicationLifecycleObserver,
            storage = storage,
            connectivityMonitor = connectivityMonitor,
            appBundleId = config.appId,
            sdkVersion = BuildConfig.SDK_VERSION_NAME,
            userId = config.internalUserId,
            remoteDebugLogProvider = { remoteDebugLog },
        )

        deviceInfoProvider = DeviceInfoProvider(
            context = this.context,
            sessionManager = sessionManager,
            gaidProvider = CachedGaidProvider(
                delegate = DefaultGaidProvider(this.context),
                scope = sdkScope,
            ),
        )
        // Must be assigned before createRemoteDebugLog, which passes it to RemoteDebugLogImpl.
        // Read any earlier, the lateinit would throw, and that function would catch the exception
        // and fall back to Noop.
        eventRepository = EventRepository(
            eventsApiClient = eventsApiClient,
            appId = config.appId,
            timeProvider = timeProvider,
            userId = config.internalUserId,
            sdkVersion = BuildConfig.SDK_VERSION_NAME,
            deviceInfoProvider = deviceInfoProvider,
        )

        // The remote debug log is set up before any ads components.
        remoteDebugLog = createRemoteDebugLog(config.appId, config.internalUserId)

        analytics = AnalyticsImpl(sdkScope, eventRepository)

        // Without mediation info only analytics is initialized.
        if (mediationInfo == null) {
            // Analytics-only setup: mediationType stays null and the ad-related lateinit
            // properties stay unassigned until a later init supplies mediation info.
            isInitialized = true
            return
        }

        initializeAdsComponents(config, mediationInfo)
        isAdsInitialized = true
        isInitialized = true
    }

    /**
     * Builds the ad stack in dependency order: config client and repository, AppLovin functions,
     * the mediation-specific initializer, the ad instance manager, the loading strategy, the
     * shared fullscreen adapter, one loader per format, and finally the public ads facade. It
     * relies on context, storage, deviceInfoProvider, eventRepository and connectivityMonitor
     * already being set by init. Callers set isAdsInitialized afterwards.
     */
    private fun initializeAdsComponents(config: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo) {
        mediationType = mediationInfo.mediationType

        configApiClient = ConfigApiClient(config.apiKey, config.appId, baseEndpoint, remoteDebugLogProvider = { remoteDebugLog })
        configRepository = ConfigRepositoryImpl(
            configApiClient = configApiClient,
            cacheManager = ConfigCache(storage = storage, timeProvider = timeProvider, userId = config.internalUserId),
            mediationType = mediationInfo.mediationType,
            userId = config.internalUserId,
            version = BuildConfig.SDK_VERSION_NAME,
            timeZone = TimeZone.getDefault(),
            locale = Locale.getDefault(),
            timeProvider = timeProvider,
            deviceInfoProvider = deviceInfoProvider,
            isNetworkAvailable = { connectivityMonitor.isOnline() },
            uniqueIdGenerator = { uniqueIdGenerator() },
            remoteDebugLog = { remoteDebugLog },
        )

        // The wrapper lambda rereads currentActivityProvider on each call, so a provider swapped
        // after init is still picked up.
        applovinFunctions = ApplovinFunctions(
            context = context,
            applovinSdkProvider = applovinSdkProvider,
            mediationInfo = mediationInfo,
            currentActivityProvider = { currentActivityProvider?.invoke() },
        )

        mediationInitializer = when (mediationInfo.mediationType) {
            // MAX reuses the lazy applovinInitializer instance. LevelPlay gets a new initializer
            // that reports an empty country string when deviceInfoProvider has none.
            GarsavanMediationInfo.GarsavanMediationType.MAX -> applovinInitializer
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> LevelPlayInitializer(
                context = context,
                countryProvider = { deviceInfoProvider.country ?: "" },
                remoteDebugLogProvider = { remoteDebugLog },
            )
        }

        // onCountryCodeReceived forwards country codes to the chosen mediation initializer. The
        // two loaders later read that value through their countryCode lambdas at call time.
        val adInstanceManager = AdInstanceManagerImpl(
            mediationType = mediationInfo.mediationType,
            context = context,
            uniqueIdGenerator = uniqueIdGenerator,
            onCountryCodeReceived = { countryCode -> mediationInitializer.updateCountryCode(countryCode) },
            configRepository = configRepository,
        )

        val loadingStrategy = ContinuousLoadingStrategy(
            scope = adsScope,
            adInstanceManager = adInstanceManager,
            configRepository = configRepository,
            connectivityMonitor = connectivityMonitor,
        )

        fullscreenAdapter = FullscreenAdapterImpl(
            scope = adsScope,
            configRepository = configRepository,
            adInstanceManager = adInstanceManager,
            loadingStrategy = loadingStrategy,
        )

        // The interstitial and rewarded loaders share one fullscreenAdapter and configRepository
        // and differ only in adFormatType.
        interstitialAdLoader = FullscreenAdLoader(
            scope = adsScope,
            eventRepository = eventRepository,
            fullscreenAdapter = fullscreenAdapter,
            adFormatType = GarsavanAdFormatType.INTER,
            countryCode = { mediationInitializer.countryCode },
            mediatorBundleId = mediationInfo.mediationType.mediatorName,
            configRepository = configRepository,
        )

        rewardedAdLoader = FullscreenAdLoader(
            scope = adsScope,
            eventRepository = eventRepository,
            fullscreenAdapter = fullscreenAdapter,
            adFormatType = GarsavanAdFormatType.REWARD,
            countryCode = { mediationInitializer.countryCode },
            mediatorBundleId = mediationInfo.mediationType.mediatorName,
            configRepository = configRepository,
        )

        garsavanAds = GarsavanAdsImpl(
            context = context,
            applovinFunctions = applovinFunctions,
            scope = adsScope,
            eventRepository = eventRepository,
            mediationInitializer = mediationInitializer,
            fullscreenAdapter = fullscreenAdapter,
            interstitialAdLoader = interstitialAdLoader,
            rewardedAdLoader = rewardedAdLoader,
            uniqueIdGenerator = uniqueIdGenerator,
            configRepository = configRepository,
            mediationInfo = mediationInfo,
        )
    }

    /**
     * Starts as Noop and is replaced at most once, by createRemoteDebugLog during the first init.
     * Components holding a { remoteDebugLog } lambda see the replacement.
     */
    var remoteDebugLog: RemoteDebugLog = RemoteDebugLog.Noop
        private set

    /**
     * Resolves to a [RemoteDebugLogImpl] when the user is sampled in by [UserSampler]
     * (~[REMOTE_DEBUG_SAMPLE_PERCENT]% per [userId]) or logging is forced via the
     * [PROPERTY_REMOTE_DEBUG_LOG_FORCE] system property, and to [RemoteDebugLog.Noop]
     * otherwise. Any failure falls back to Noop instead of crashing init.
     */
    private fun createRemoteDebugLog(appId: String, userId: String): RemoteDebugLog {
        return try {
            val sampled = UserSampler.isSampled(userId, REMOTE_DEBUG_SAMPLE_PERCENT)
            // The force property is read only when the user is not sampled. String.toBoolean
            // accepts only "true", ignoring case, so "TRUE" forces logging while "1" or an empty
            // value does not.
            val forced = !sampled && AndroidHandler.getAndroidSystemProperty(
                PROPERTY_REMOTE_DEBUG_LOG_FORCE,
            ).toBoolean()
            if (forced) {
                GarsavanLogger.warn(TAG, "remoteDebugLog forced via $PROPERTY_REMOTE_DEBUG_LOG_FORCE")
            }
            if (!sampled && !forced) return RemoteDebugLog.Noop

            val environment = ProdOrDevEnvironment.resolve(appId)
            // An empty axiom_url property falls back to the build-time URL, and the dataset and
            // token come from the environment resolved from appId. isHoldout yields null until
            // configRepository exists, because this runs before initializeAdsComponents and may
            // run in analytics-only mode.
            RemoteDebugLogImpl(
                scope = sdkScope,
                client = AxiomDebugLogClient(
                    baseUrl = AndroidHandler.getAndroidSystemProperty(PROPERTY_AXIOM_URL).ifEmpty { BuildConfig.AXIOM_DEBUG_URL },
                    dataset = environment.axiomDataset,
                    token = environment.axiomToken,
                ),
                eventRepository = eventRepository,
                appId = appId,
                userId = userId,
                sdkVersion = BuildConfig.SDK_VERSION_NAME,
                isHoldout = { if (::configRepository.isInitialized) configRepository.isHoldout else null },
                timeProvider = { timeProvider.currentTimeMillis() },
            )
        } catch (e: Exception) {
            // Covers failures from sampling, the property reads, environment resolution and client
            // construction, so init continues with Noop.
            GarsavanLogger.warn(TAG, "remoteDebugLog init failed; using Noop", e)
            RemoteDebugLog.Noop
        }
    }
}
