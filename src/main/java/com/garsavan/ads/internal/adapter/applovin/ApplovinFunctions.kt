package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions

/**
 * Holds the context, a lazily supplied AppLovin SDK, the mediation info and a current-activity
 * provider behind the public GarsavanApplovinFunctions type, which declares no members.
 */
internal class ApplovinFunctions(
    private val context: Context,
    private val applovinSdkProvider: () -> AppLovinSdk,
    private val mediationInfo: GarsavanMediationInfo,
    private val currentActivityProvider: () -> Activity?,
) : GarsavanApplovinFunctions
