/*
 * Provides a Handler on the main looper and reflective reads of hidden system properties.
 */
package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper

object AndroidHandler {

    fun createHandler(): Handler = Handler(Looper.getMainLooper())

    /**
     * Reads an Android system property (`adb shell setprop`); empty when unset or unreadable.
     */
    fun getAndroidSystemProperty(name: String): String = try {
        // Reflection is needed because the class is hidden. Any failure, or a non-string result,
        // gives an empty string.
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as? String ?: ""
    } catch (e: Exception) {
        ""
    }
}
