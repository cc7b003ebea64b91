/*
 * Sends a JSON body with HttpURLConnection on the IO dispatcher and returns the reply as text. A
 * shared Json instance decodes replies that may carry extra or absent fields.
 */
package com.garsavan.internal.backend

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

internal const val API_KEY_HEADER = "X-Api-Key"

/**
 * Unknown keys are skipped, so new server fields do not break decoding. With explicitNulls off,
 * null properties are left out when encoding, and absent nullable ones decode as null.
 */
internal val BackendJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

/**
 * POSTs a JSON body and returns the response body; a status outside 2xx throws [IOException].
 */
internal suspend fun postJson(url: String, headers: Map<String, String>, body: String): String = withContext(Dispatchers.IO) {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.setRequestProperty("Content-Type", "application/json")
        // Caller headers are set after Content-Type, so a caller header with the same name
        // replaces it.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        connection.outputStream.use { it.write(body.toByteArray()) }
        val code = connection.responseCode
        if (code !in 200..299) throw IOException("HTTP $code from $url")
        connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

private const val TIMEOUT_MS = 5_000
