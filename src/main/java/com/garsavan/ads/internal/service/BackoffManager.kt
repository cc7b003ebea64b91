/*
 * Computes growing retry delays from a failure count that each call advances and reset clears.
 */
package com.garsavan.ads.internal.service

/**
 * Exponential backoff after failed loads: 1 s, doubling each time up to one minute.
 */
internal class BackoffManager {
    private var failures = 0

    fun getNextBackoffMillis(): Long {
        // The shift is capped at 6, so delays run 1, 2, 4, 8, 16 and 32 s, then 64 s is cut to 60
        // s on every later call.
        val delayMs = (INITIAL_DELAY_MS shl failures.coerceAtMost(MAX_DOUBLINGS)).coerceAtMost(MAX_DELAY_MS)
        failures++
        return delayMs
    }

    fun reset() {
        failures = 0
    }

    private companion object {
        const val INITIAL_DELAY_MS = 1_000L
        const val MAX_DELAY_MS = 60_000L
        const val MAX_DOUBLINGS = 6
    }
}
