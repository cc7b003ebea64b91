/*
 * Records, per format, when a cooldown-group unit was last tried, and answers whether that time
 * falls within a given number of seconds. Times come from the elapsed-realtime clock, which counts
 * from boot and is not changed by wall-clock adjustments.
 */
package com.garsavan.ads.internal.service

import android.os.SystemClock
import com.garsavan.ads.GarsavanAdFormatType
import java.util.concurrent.ConcurrentHashMap

/**
 * Per format, the time of the last attempt on a cooldown-group unit.
 */
internal class CooldownTracker {
    private val lastAttempts = ConcurrentHashMap<GarsavanAdFormatType, Long>()

    fun isInCooldown(adFormatType: GarsavanAdFormatType, cooldownSeconds: Int): Boolean {
        val lastAttempt = lastAttempts[adFormatType] ?: return false
        return SystemClock.elapsedRealtime() - lastAttempt < cooldownSeconds * 1_000L
    }

    fun recordCooldownAttempt(adFormatType: GarsavanAdFormatType) {
        lastAttempts[adFormatType] = SystemClock.elapsedRealtime()
    }

    fun reset(adFormatType: GarsavanAdFormatType) {
        lastAttempts.remove(adFormatType)
    }
}
