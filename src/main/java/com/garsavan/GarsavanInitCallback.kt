/*
 * A single-method interface, so Kotlin callers can pass a lambda for the init result.
 */
package com.garsavan

/**
 * Receives the result of [GarsavanSdk.initialize].
 */
public fun interface GarsavanInitCallback {
    public fun onInit(response: GarsavanInitResponse)
}
