/*
 * Forwards log calls to android.util.Log at four levels. Only error can also send the entry to the
 * remote debug log, with the tag as the event name.
 */
package com.garsavan.internal.util

import android.util.Log
import com.garsavan.internal.di.DependencyContainer

object GarsavanLogger {

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun warn(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    /**
     * With [remote], the entry also goes to the remote debug log.
     */
    fun error(tag: String, message: String, throwable: Throwable? = null, remote: Boolean = false) {
        Log.e(tag, message, throwable)
        // Remote sending is chosen per call and is off by default.
        if (remote) {
            DependencyContainer.remoteDebugLog.error(tag, message, throwable)
        }
    }
}
