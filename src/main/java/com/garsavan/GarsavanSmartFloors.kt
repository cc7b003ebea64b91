/*
 * The smart floors result: the user's group and whether the user is held out.
 */
package com.garsavan

public data class GarsavanSmartFloors(
    val userGroup: GarsavanUserGroup,
    val isHoldout: Boolean,
)

public enum class GarsavanUserGroup { TRIAL, HOLDOUT }
