/*
 * Assembles the device map sent with events from build constants, the current locale, the package
 * name, the session id and the advertising id.
 */
package com.garsavan.internal.service

import android.content.Context
import android.os.Build
import java.util.Locale

class DeviceInfoProvider(
    context: Context,
    private val sessionManager: SessionManager,
    private val gaidProvider: CachedGaidProvider,
) {
    private val packageName = context.packageName

    /**
     * Read on each access, so a locale change shows up. A locale without a country gives null.
     */
    val country: String? get() = Locale.getDefault().country.ifEmpty { null }

    suspend fun deviceInfo(): Map<String, Any?> = mapOf(
        "platform" to "android",
        "osVersion" to Build.VERSION.RELEASE,
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "country" to country,
        "language" to Locale.getDefault().toLanguageTag(),
        "packageName" to packageName,
        "sessionId" to sessionManager.sessionId(),
        "advertisingId" to gaidProvider.getGaid(),
    )
}
