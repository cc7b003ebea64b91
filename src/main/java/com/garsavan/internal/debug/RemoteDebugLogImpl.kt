/*
 * Turns each info or error call into one JSON entry and fills its fixed fields at once. It then
 * adds device details and posts the entry in a coroutine on scope, so callers never wait on the
 * network or on storage.
 */
package com.garsavan.internal.debug

import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends each entry, with the app, user, SDK, holdout state and device, through [client].
 */
class RemoteDebugLogImpl(
    private val scope: CoroutineScope,
    private val client: AxiomDebugLogClient,
    private val eventRepository: EventRepository,
    private val appId: String,
    private val userId: String,
    private val sdkVersion: String,
    private val isHoldout: () -> Boolean?,
    private val timeProvider: () -> Long,
) : RemoteDebugLog {

    override fun info(event: String, message: String) = send("info", event, message, null)

    override fun error(event: String, message: String, throwable: Throwable?) = send("error", event, message, throwable)

    private fun send(level: String, event: String, message: String, throwable: Throwable?) {
        // The entry is built before launching, so the time and holdout flag are those of the call.
        // A null throwable or holdout value makes put drop that key.
        val entry = JSONObject()
            .put("_time", timeProvider())
            .put("level", level)
            .put("event", event)
            .put("message", message)
            .put("error", throwable?.stackTraceToString())
            .put("appId", appId)
            .put("userId", userId)
            .put("sdkVersion", sdkVersion)
            .put("isHoldout", isHoldout())
        scope.launch {
            try {
                // Device info is read inside the coroutine because it suspends for the session id
                // and the advertising id.
                entry.put("device", JSONObject(eventRepository.deviceInfo()))
                client.ingest(JSONArray().put(entry))
            } catch (e: Exception) {
                // Uses warn, which never reaches the remote log, so a failed send cannot start
                // another send.
                GarsavanLogger.warn(TAG, "Remote debug log entry not sent: ${e.message}")
            }
        }
    }

    private companion object {
        const val TAG = "RemoteDebugLog"
    }
}
