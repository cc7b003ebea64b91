/*
 * Names the mediation SDK the app uses; mediatorName is the lowercase name given to each type.
 */
package com.garsavan.ads

/**
 * The mediation SDK that the app uses.
 */
public data class GarsavanMediationInfo(val mediationType: GarsavanMediationType) {
    public enum class GarsavanMediationType(public val mediatorName: String) {
        MAX("applovin"),
        LevelPlay("levelplay"),
    }
}
