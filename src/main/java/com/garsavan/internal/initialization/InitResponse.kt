/*
 * Two sealed cases carry the user group fixed by each subclass, plus whether the answer was cached
 * and the cache timestamp.
 */
package com.garsavan.internal.initialization

import com.garsavan.GarsavanUserGroup

/**
 * The user group that Init gave, and whether it came from the cache.
 */
sealed class InitResponse(val userGroup: GarsavanUserGroup) {
    data class Holdout(val cachedData: Boolean, val cacheTimestamp: Long?) : InitResponse(GarsavanUserGroup.HOLDOUT)

    data class Trial(val cachedData: Boolean, val cacheTimestamp: Long?) : InitResponse(GarsavanUserGroup.TRIAL)
}
