// Stand-in for the LevelPlay SDK (an ad service, not rebuilt here): the ad info and error types
// the Garsavan SDK uses.
package com.unity3d.mediation

class LevelPlayAdInfo(val adUnitId: String, val country: String?)

class LevelPlayAdError(val adUnitId: String, val errorMessage: String)
