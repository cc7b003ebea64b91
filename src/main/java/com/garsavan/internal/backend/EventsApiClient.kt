/*
 * Queues each event in a JSON array in local storage and sends the whole queue as one batch. send
 * appends under the mutex and then flushes. Offline, flush arranges a single coroutine that waits
 * for connectivity and flushes again; online, it posts the queue with app, SDK, user and send-time
 * fields and clears storage only after the post returns. Because appends and sends share the
 * mutex, an event added during a send waits and is not cleared with the batch.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends events to the gateway in batches. Events wait in [storage] until they are sent: while
 * offline they go once the device is online, and the app going to the background sends what waits.
 */
class EventsApiClient(
    private val scope: CoroutineScope,
    private val apiKey: String,
    private val baseUrl: String,
    private val timeProvider: TimeProvider,
    applicationLifecycleObserver: ApplicationLifecycleObserver,
    private val storage: LocalStorage,
    private val connectivityMonitor: ConnectivityMonitor,
    private val appBundleId: String,
    private val sdkVersion: String,
    private val userId: String,
    private val remoteDebugLogProvider: () -> RemoteDebugLog,
) {
    private val mutex = Mutex()

    /**
     * At most one active network wait exists at a time; it is checked and replaced under
     * synchronized(this), so concurrent offline flushes start a single waiter.
     */
    @Volatile
    private var networkWait: Job? = null

    init {
        // Registered at construction, so every background transition tries to send what waits.
        applicationLifecycleObserver.onBackground { flush() }
    }

    suspend fun send(event: JSONObject) {
        mutex.withLock {
            storage.putString(KEY_PENDING_EVENTS, pendingEvents().put(event).toString())
        }
        flush()
    }

    /**
     * Sends every waiting event in one batch; offline, it waits for the network first, in [scope].
     */
    suspend fun flush() {
        if (!connectivityMonitor.isOnline()) {
            synchronized(this) {
                if (networkWait?.isActive != true) {
                    networkWait = scope.launch {
                        connectivityMonitor.awaitConnected()
                        flush()
                    }
                }
            }
            return
        }
        mutex.withLock {
            val events = pendingEvents()
            // Returns from flush without posting when nothing waits, for example after an earlier
            // flush already cleared the queue.
            if (events.length() == 0) return
            val batch = JSONObject()
                .put("appBundleId", appBundleId)
                .put("sdkVersion", sdkVersion)
                .put("userId", userId)
                .put("sentAt", timeProvider.currentTimeMillis())
                .put("events", events)
            try {
                postJson("$baseUrl/v1/events", mapOf(API_KEY_HEADER to apiKey), batch.toString())
                // Cleared only after the post returns; the events were read under the same lock,
                // so nothing added after that read is lost.
                storage.putString(KEY_PENDING_EVENTS, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The batch stays in storage for the next send.
                remoteDebugLogProvider().error("events_send_failed", "Keeping ${events.length()} events: ${e.message}", e)
            }
        }
    }

    /**
     * An absent stored value reads as an empty array.
     */
    private suspend fun pendingEvents(): JSONArray = storage.getString(KEY_PENDING_EVENTS)?.let(::JSONArray) ?: JSONArray()

    private companion object {
        const val KEY_PENDING_EVENTS = "pending_events"
    }
}
