/*
 * Both operations suspend, so implementations can do disk work without blocking callers.
 */
package com.garsavan.internal.storage

/**
 * Key-value storage for the SDK's own state. A null value removes the key.
 */
interface LocalStorage {
    suspend fun getString(key: String): String?

    suspend fun putString(key: String, value: String?)
}
