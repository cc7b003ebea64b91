/*
 * Adds init, which takes the Init call's result and the effective user id and returns the started
 * job.
 */
package com.garsavan.ads

import com.garsavan.internal.repository.ConfigInitResult
import kotlinx.coroutines.Job

internal interface GarsavanAdsInternal : GarsavanAds {
    fun init(result: Result<ConfigInitResult>, effectiveUserId: String): Job
}
