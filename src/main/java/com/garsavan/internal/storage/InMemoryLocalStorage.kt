/*
 * Holds values in a concurrent map for the life of the object. Writing null removes the key, since
 * the map cannot store nulls.
 */
package com.garsavan.internal.storage

import java.util.concurrent.ConcurrentHashMap

class InMemoryLocalStorage : LocalStorage {
    private val values = ConcurrentHashMap<String, String>()

    override suspend fun getString(key: String): String? = values[key]

    override suspend fun putString(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }
}
