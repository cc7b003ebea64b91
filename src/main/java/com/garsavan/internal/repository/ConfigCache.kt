/*
 * Stores one JSON-encoded Entry under a single key and reads it back only for the current user.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.BackendJson
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import kotlinx.serialization.Serializable

/**
 * The last Init response, with the strategy and requestId fetched with it, for a later start
 * that cannot reach the gateway. An entry is valid only for the user it was saved for.
 */
class ConfigCache(
    private val storage: LocalStorage,
    private val timeProvider: TimeProvider,
    private val userId: String,
) {
    @Serializable
    data class Entry(
        val userId: String,
        val timestamp: Long,
        val initResponse: ConfigInitResponse,
        val strategyResponse: FetchStrategyResponse? = null,
        val strategyRequestId: String? = null,
    )

    /**
     * Gives null in three cases: the key is absent, the stored text no longer decodes, or the
     * entry was saved for another user. A corrupt entry is ignored rather than thrown.
     */
    suspend fun get(): Entry? = storage.getString(KEY)
        ?.let { runCatching { BackendJson.decodeFromString<Entry>(it) }.getOrNull() }
        ?.takeIf { it.userId == userId }

    /**
     * Writes an Entry without strategy fields, so any strategy saved earlier is dropped.
     */
    suspend fun save(initResponse: ConfigInitResponse) = put(Entry(userId, timeProvider.currentTimeMillis(), initResponse))

    suspend fun save(initResponse: ConfigInitResponse, strategyResponse: FetchStrategyResponse, strategyRequestId: String) =
        put(Entry(userId, timeProvider.currentTimeMillis(), initResponse, strategyResponse, strategyRequestId))

    /**
     * All users share KEY, so saving for one user replaces another user's entry.
     */
    private suspend fun put(entry: Entry) = storage.putString(KEY, BackendJson.encodeToString(entry))

    private companion object {
        const val KEY = "config_cache"
    }
}
