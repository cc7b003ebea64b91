/*
 * The ad unit and bid floors of a tracked ad, read when load calls are reported as events.
 */
package com.garsavan.ads

/**
 * An ad instance as the SDK tracks it.
 */
internal interface GarsavanAdInternal {
    val adUnitId: String
    val bidFloor: Double
    val overrideBidFloor: Double?
}
