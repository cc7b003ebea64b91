/*
 * Reads the advertising id through Play services. The wrapper starts that read once, so every
 * caller shares one result.
 */
package com.garsavan.internal.service

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * The advertising id from Play services; null where they are absent or the user limits ad tracking.
 * Blocks, so it must not run on the main thread.
 */
class DefaultGaidProvider(context: Context) {
    private val context = context.applicationContext

    /**
     * Any failure, such as absent services, becomes null, so the wrapper's deferred fails only if
     * cancelled.
     */
    fun getGaid(): String? = runCatching {
        AdvertisingIdClient.getAdvertisingIdInfo(context).takeUnless { it.isLimitAdTrackingEnabled }?.id
    }.getOrNull()
}

/**
 * Fetches the advertising id once, in [scope], and keeps it.
 */
class CachedGaidProvider(delegate: DefaultGaidProvider, scope: CoroutineScope) {
    private val gaid = scope.async { delegate.getGaid() }

    suspend fun getGaid(): String? = gaid.await()
}
