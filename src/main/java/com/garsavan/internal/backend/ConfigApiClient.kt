/*
 * Builds the gateway's Init and strategy calls. Each request is encoded with BackendJson and
 * passed, with the API key and app id headers, to postJson at baseUrl plus the call's path; the
 * returned text is decoded into the response type. call wraps the outcome in a Result, so the only
 * exception callers see is cancellation.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.debug.RemoteDebugLog
import java.util.concurrent.CancellationException

/**
 * The gateway's Init and Fetch Strategy calls.
 */
class ConfigApiClient(
    private val apiKey: String,
    private val appId: String,
    private val baseUrl: String,
    private val remoteDebugLogProvider: () -> RemoteDebugLog,
) {
    suspend fun fetchInit(request: ConfigInitRequest): Result<ConfigInitResponse> =
        call("v1/init", BackendJson.encodeToString(request)) { BackendJson.decodeFromString(it) }

    suspend fun fetchStrategy(request: FetchStrategyRequest): Result<FetchStrategyResponse> =
        call("v1/strategy", BackendJson.encodeToString(request)) { BackendJson.decodeFromString(it) }

    private suspend fun <T> call(path: String, body: String, decode: (String) -> T): Result<T> = try {
        Result.success(decode(postJson("$baseUrl/$path", mapOf(API_KEY_HEADER to apiKey, APP_ID_HEADER to appId), body)))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled caller stops; every other failure is logged as
        // config_api_error and returned as a failure.
        throw e
    } catch (e: Exception) {
        remoteDebugLogProvider().error("config_api_error", "$path failed: ${e.message}", e)
        Result.failure(e)
    }

    private companion object {
        const val APP_ID_HEADER = "X-App-Id"
    }
}
