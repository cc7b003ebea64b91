/*
 * Abstracts the clock; the system version returns wall-clock milliseconds since the epoch.
 */
package com.garsavan.internal.service

interface TimeProvider {
    fun currentTimeMillis(): Long
}

class SystemTimeProvider : TimeProvider {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
