package com.garsavan

/**
 * What initialization hands back: null smart floors in analytics-only mode.
 */
public data class GarsavanInitResponse(
    val smartFloors: GarsavanSmartFloors?,
    val effectiveUserId: String,
)
