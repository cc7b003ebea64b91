/*
 * Posts a JSON array of entries to the dataset's ingest path under baseUrl, with the token as a
 * bearer Authorization header. A non-2xx reply throws from postJson.
 */
package com.garsavan.internal.debug

import com.garsavan.internal.backend.postJson
import org.json.JSONArray

/**
 * Axiom's ingest API: entries go to [dataset] with [token].
 */
class AxiomDebugLogClient(
    private val baseUrl: String,
    private val dataset: String,
    private val token: String,
) {
    suspend fun ingest(entries: JSONArray) {
        postJson("$baseUrl/v1/datasets/$dataset/ingest", mapOf("Authorization" to "Bearer $token"), entries.toString())
    }
}
