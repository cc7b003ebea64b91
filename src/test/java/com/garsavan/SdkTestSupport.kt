/*
 * Shared fixtures for the SDK tests. Gateway runs GatewayStub in-process with its own temporary
 * config and record files and reads back what was recorded. waitUntil drives the main looper so
 * that posted callbacks run. Before each test, SdkTest clears the SDK's object state, starts a new
 * Gateway and points both URLs at it through system properties; it closes the Gateway after the
 * test. Its start method initializes the SDK and blocks until the init callback arrives.
 */
package com.garsavan

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.di.DependencyContainer
import gateway.GatewayStub
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

const val API_KEY = "test-key"
const val APP_ID = "com.example.app"

/**
 * What the gateway stand-in answers in these tests.
 */
val GATEWAY_CONFIG = """
    apiKeys=$API_KEY
    holdoutUsers=holdout-user
    applovin={"autoRetryHighCpm":true,"backToBackHighCpm":false,"overrideBidFloorKey":"floorKey"}
    levelplay={"autoRetryHighCpm":false,"backToBackHighCpm":true}
    adUnitsRegistered={"interstitial":["inter-low","inter-high"],"rewarded":["reward-low"]}
    interstitial={"adUnits":[{"adUnitId":"inter-low","bidFloor":1.0,"isFallback":true},{"adUnitId":"inter-mid","bidFloor":3.0,"inCooldownGroup":true},{"adUnitId":"inter-high","bidFloor":5.0,"overrideBidFloor":6.0}],"cooldownSeconds":30}
    rewarded={"adUnits":[{"adUnitId":"reward-low","bidFloor":2.0,"isFallback":true},{"adUnitId":"reward-high","bidFloor":8.0}]}
""".trimIndent()

/**
 * The gateway stand-in on a free port of this machine, recording what it receives.
 */
class Gateway(config: String = GATEWAY_CONFIG) : AutoCloseable {
    private val dir = Files.createTempDirectory("gateway")
    private val configFile = dir.resolve("gateway.properties").also { Files.writeString(it, config) }
    private val record = dir.resolve("record.log")
    // Port 0 lets the OS pick a free port, and url reads back the one that was bound.
    private val server = GatewayStub.start(configFile, 0, record)
    val url = "http://127.0.0.1:${server.address.port}"

    // GatewayStub rereads this file on every request, so a change applies from the next request
    // without a restart.
    fun configure(config: String) {
        Files.writeString(configFile, config)
    }

    // The stub creates the record file on its first append, so before anything is recorded this
    // returns an empty list.
    fun records(): List<String> = if (Files.exists(record)) Files.readAllLines(record) else emptyList()

    // Each events line is one batch, and the events arrays of all batches are flattened before
    // filtering by eventName. A line without that array makes getJSONArray throw.
    fun events(name: String): List<JSONObject> = records().filter { it.startsWith("events ") }
        .flatMap { line -> JSONObject(line.removePrefix("events ")).getJSONArray("events").let { a -> List(a.length(), a::getJSONObject) } }
        .filter { it.getString("eventName") == name }

    override fun close() = server.stop(0)
}

/**
 * Runs the main looper, as an app's main thread would, until [condition] holds.
 */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var gateway: Gateway

    @Before
    fun startGateway() {
        // This runs before the new gateway starts, so nothing an earlier test left in the SDK
        // objects reaches this one.
        resetSdk()
        gateway = Gateway()
        // Gateway and Axiom calls both go to the one local server, which tells them apart by path.
        ShadowSystemProperties.override("debug.garsavan.gateway_url", gateway.url)
        ShadowSystemProperties.override("debug.garsavan.axiom_url", gateway.url)
    }

    @After
    fun stopGateway() = gateway.close()

    /**
     * Initializes as an app does and waits for the callback.
     */
    fun start(
        userId: String,
        mediation: GarsavanMediationInfo.GarsavanMediationType? = GarsavanMediationInfo.GarsavanMediationType.MAX,
        apiKey: String = API_KEY,
        cmpFlowSettings: GarsavanCmpFlowSettings? = null,
        onCmpFlowComplete: ((String) -> Unit)? = null,
    ): GarsavanInitResponse {
        var response: GarsavanInitResponse? = null
        GarsavanSdk.initialize(
            app, GarsavanInitConfig(apiKey, APP_ID, userId), mediation?.let(::GarsavanMediationInfo),
            { response = it }, cmpFlowSettings, onCmpFlowComplete
        )
        // The main looper is idled inside waitUntil, which lets a callback posted there set
        // response. If no callback comes within the timeout, waitUntil throws, so the !! below
        // never sees null.
        waitUntil { response != null }
        return response!!
    }

    private val connectivityManager by lazy { app.getSystemService(ConnectivityManager::class.java)!! }
    /**
     * The network is captured on the first setOnline call, before anything clears it. That lets
     * setOnline(true) restore it after setOnline(false) has cleared the active network.
     */
    private val connectedNetwork by lazy { connectivityManager.activeNetworkInfo }

    fun setOnline(online: Boolean) {
        val network = connectedNetwork
        shadowOf(connectivityManager).setActiveNetworkInfo(if (online) network else null)
    }

    fun moveAppToBackground() {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Going up to RESUMED first makes the drop to CREATED dispatch ON_PAUSE and ON_STOP, which
        // a direct move to CREATED from a lower state would not do.
        lifecycle.currentState = Lifecycle.State.RESUMED
        lifecycle.currentState = Lifecycle.State.CREATED
    }

    /**
     * A new process: the SDK objects forget this one's state; the app's files stay.
     */
    fun resetSdk() {
        fun set(target: Any, name: String, value: Any?) =
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
        set(GarsavanSdk, "smartFloors", null)
        set(GarsavanSdk, "initJob", null)
        listOf("isInitialized", "isAdsInitialized").forEach { set(DependencyContainer, it, false) }
        listOf("storedConfig", "currentActivityProvider", "garsavanAds", "analytics", "configRepository")
            .forEach { set(DependencyContainer, it, null) }
        set(DependencyContainer, "remoteDebugLog", RemoteDebugLog.Noop)
    }
}
