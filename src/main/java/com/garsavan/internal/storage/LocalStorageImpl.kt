/*
 * Backs LocalStorage with a Preferences DataStore file and shares one store per file across every
 * instance in the process.
 */
package com.garsavan.internal.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.flow.first

/**
 * DataStore preferences in the app's files dir.
 */
class LocalStorageImpl(context: Context) : LocalStorage {
    private val dataStore = dataStoreFor(File(context.applicationContext.filesDir, "datastore/garsavan.preferences_pb"))

    /**
     * Takes the first value of the data flow, which is the current stored snapshot.
     */
    override suspend fun getString(key: String): String? = dataStore.data.first()[stringPreferencesKey(key)]

    override suspend fun putString(key: String, value: String?) {
        // edit applies the change atomically and suspends until it is written.
        dataStore.edit { prefs ->
            if (value == null) prefs.remove(stringPreferencesKey(key)) else prefs[stringPreferencesKey(key)] = value
        }
    }

    private companion object {
        // DataStore allows one instance per file in a process.
        private val stores = HashMap<File, DataStore<Preferences>>()

        /**
         * Synchronized so two instances created at once cannot both build a store for one file.
         * This sharing is also why a second LocalStorageImpl sees values the SDK saved.
         */
        @Synchronized
        fun dataStoreFor(file: File): DataStore<Preferences> =
            stores.getOrPut(file) { PreferenceDataStoreFactory.create(produceFile = { file }) }
    }
}
