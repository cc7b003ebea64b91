/*
 * Bundles the outcome of an Init attempt: the group answer, whether and when cached data was used,
 * and the mediation settings and registered units it carried.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.initialization.InitResponse

data class ConfigInitResult(
    val initResponse: InitResponse,
    val usedCachedData: Boolean,
    val cacheTimestamp: Long?,
    val mediationSettings: MediationSettings?,
    val registeredAdUnits: AdUnitsRegistered?,
    val shouldDisablePreloading: Boolean = false,
) {
    /**
     * Smart floors say holdout whenever the Init response, live, cached or forced, is Holdout.
     */
    val isForcedHoldout: Boolean get() = initResponse is InitResponse.Holdout
}
