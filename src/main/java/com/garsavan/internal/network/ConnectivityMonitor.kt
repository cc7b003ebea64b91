/*
 * Reports whether the active network is connected, and offers a suspending wait that polls that
 * check once a second.
 */
package com.garsavan.internal.network

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.delay

class ConnectivityMonitor(context: Context) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

    /**
     * False when the system service is unavailable or no network is active.
     */
    @Suppress("DEPRECATION")
    fun isOnline(): Boolean = connectivityManager?.activeNetworkInfo?.isConnected == true

    /**
     * Returns once the device is online, checking every [POLL_INTERVAL_MS].
     */
    suspend fun awaitConnected() {
        // Returns at once if already online. Otherwise it waits with no time limit and ends early
        // only if the coroutine is cancelled.
        while (!isOnline()) {
            delay(POLL_INTERVAL_MS)
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 1_000L
    }
}
