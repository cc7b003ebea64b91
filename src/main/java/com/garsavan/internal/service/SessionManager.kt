/*
 * Tracks a stored session id and its last activity time.
 */
package com.garsavan.internal.service

import com.garsavan.internal.storage.LocalStorage
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the session in storage: a new session starts after [SESSION_TIMEOUT_MS] without activity.
 */
class SessionManager(private val storage: LocalStorage, private val timeProvider: TimeProvider) {
    private val mutex = Mutex()

    /**
     * The mutex makes the read, check and write one step, so concurrent callers get the same id.
     */
    suspend fun sessionId(): String = mutex.withLock {
        val now = timeProvider.currentTimeMillis()
        val lastActivity = storage.getString(KEY_LAST_ACTIVITY)?.toLongOrNull()
        // A new id is made when no activity time is stored, when it is not a number, or when the
        // gap reaches 30 minutes. With last activity at 0, a call at 1,799,999 ms keeps the id and
        // a call at 1,800,000 renews it.
        val sessionId = storage.getString(KEY_SESSION_ID)
            ?.takeIf { lastActivity != null && now - lastActivity < SESSION_TIMEOUT_MS }
            ?: UUID.randomUUID().toString().also { storage.putString(KEY_SESSION_ID, it) }
        // Every call counts as activity, so the timeout runs from the latest call.
        storage.putString(KEY_LAST_ACTIVITY, now.toString())
        sessionId
    }

    private companion object {
        const val KEY_SESSION_ID = "session_id"
        const val KEY_LAST_ACTIVITY = "session_last_activity"
        const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L
    }
}
