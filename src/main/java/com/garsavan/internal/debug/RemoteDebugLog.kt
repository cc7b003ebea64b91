/*
 * Declares two logging calls for implementations to route elsewhere. Noop ignores both, for
 * sessions where remote logging is off.
 */
package com.garsavan.internal.debug

/**
 * Diagnostic entries for the SDK's developers, sent only for sampled or forced sessions.
 */
interface RemoteDebugLog {
    fun info(event: String, message: String)

    fun error(event: String, message: String, throwable: Throwable? = null)

    object Noop : RemoteDebugLog {
        override fun info(event: String, message: String) = Unit

        override fun error(event: String, message: String, throwable: Throwable?) = Unit
    }
}
