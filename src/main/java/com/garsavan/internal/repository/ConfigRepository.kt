/*
 * Declares a suspendable configuration source that exposes ad strategy, mediation and ad-unit
 * data, and holds shared timing constants.
 */
package com.garsavan.internal.repository

import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings

interface ConfigRepository {
    val requestId: String
    val isInitSuccess: Boolean?
    val strategy: Strategy?

    val mediationSettings: MediationSettings?
    val registeredAdUnits: AdUnitsRegistered?

    val isHoldout: Boolean

    /**
     * Suspends, so callers must invoke it from a coroutine or another suspend function.
     */
    suspend fun init(): ConfigInitResult

    suspend fun refreshCache()

    companion object {
        // 5,000 ms equals 5 seconds.
        const val FIRST_INIT_TIMEOUT_MS = 5_000L
        // 120,000 ms equals 2 minutes.
        const val STRATEGY_REFRESH_COOLDOWN_MS = 120_000L
    }
}
