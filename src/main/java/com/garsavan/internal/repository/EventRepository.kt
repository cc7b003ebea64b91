/*
 * Wraps each analytics event in a JSON envelope with a fresh random id, the current time, app,
 * user, SDK version and device details, then sends it. Two helpers build the init completed and
 * init failed events on top of logEvent.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.BackendJson
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.InitSettingsPayload
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.TimeProvider
import java.util.UUID
import org.json.JSONObject

/**
 * Builds events with the app, user, SDK and device fields and hands them to [EventsApiClient].
 */
class EventRepository(
    private val eventsApiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val userId: String,
    private val sdkVersion: String,
    private val deviceInfoProvider: DeviceInfoProvider,
) {
    /**
     * Device details are fetched on every call. That waits for the advertising id and refreshes
     * the session's activity time.
     */
    suspend fun logEvent(eventName: String, parameters: Map<String, Any?>) {
        eventsApiClient.send(
            JSONObject()
                .put("eventId", UUID.randomUUID().toString())
                .put("eventName", eventName)
                .put("timestamp", timeProvider.currentTimeMillis())
                .put("appId", appId)
                .put("userId", userId)
                .put("sdkVersion", sdkVersion)
                .put("device", JSONObject(deviceInfo()))
                .put("parameters", JSONObject(parameters))
        )
    }

    /**
     * Exposed so the remote debug log attaches the same device map as events do.
     */
    suspend fun deviceInfo(): Map<String, Any?> = deviceInfoProvider.deviceInfo()

    /**
     * initialSettings is encoded to a JSON string and parsed back, so it nests as an object rather
     * than a quoted string. A null settings value or cache timestamp is passed through as null.
     */
    suspend fun logSdkInitializeCompletedEvent(
        isHoldoutGroup: Boolean,
        completedInitialized: Boolean,
        initialSettings: InitSettingsPayload?,
        cacheTimestamp: Long?,
        initializationLatencyMs: Long,
    ) = logEvent(
        "sdk_initialize_completed",
        mapOf(
            "isHoldoutGroup" to isHoldoutGroup,
            "completedInitialized" to completedInitialized,
            "initialSettings" to initialSettings?.let { JSONObject(BackendJson.encodeToString(it)) },
            "cacheTimestamp" to cacheTimestamp,
            "initializationLatencyMs" to initializationLatencyMs,
        )
    )

    suspend fun logSdkInitializeFailedEvent(reason: String) = logEvent("sdk_initialize_failed", mapOf("reason" to reason))
}
