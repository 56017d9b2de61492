/*
 * Syncs the built-in feed definitions into the sources table once per process and lazily creates
 * the shared Room database. seedBuiltinSources inserts missing built-ins and refreshes the
 * metadata of existing ones. Enabled state and run history are kept, except during a one-time
 * migration tracked in SharedPreferences. The initLock and initialized flag stop concurrent or
 * repeated seeding.
 */
package com.synenex.reader

import android.content.Context
import androidx.room.Room

open class BuiltinSourceSeeder {
    fun seedBuiltinSources(context: Context) {
        val sourceDao = getInstance(context).sources()
        synchronized(BuiltinSources.initLock) {
            // A later call in the same process returns here without touching the database.
            if (BuiltinSources.initialized) return
            // One-time migration marker for built-in sources that already exist.
            val syncPrefs = context.getSharedPreferences("builtin_sync", Context.MODE_PRIVATE)
            val migrated = syncPrefs.getBoolean("v040_done", false)
            val existing = sourceDao.all().associateBy { it.id }
            BuiltinSources.buildFeedSources().forEach { feed ->
                val old = existing[feed.id]
                if (old == null) {
                    sourceDao.insert(SourceEntity(feed.id, feed.name, feed.url, feed.type, feed.topic, feed.language, feed.enabledByDefault, true, feed.minIntervalSeconds, feed.query, subfield=feed.subfield))
                } else {
                    // copy keeps the stored enabled flag and last-run fields, so user toggles
                    // survive a refresh.
                    var updated = old.copy(name = feed.name, url = feed.url, type = feed.type, topic = feed.topic, language = feed.language, builtIn = true, minIntervalSeconds = feed.minIntervalSeconds, query = feed.query, subfield = feed.subfield)
                    if (!migrated) {
                        updated = updated.copy(lastError = "")
                        // These two feeds are switched off during the one-time migration.
                        if (feed.id == "gdelt_ai_en" || feed.id == "marketwatch_top") updated = updated.copy(enabled = false)
                    }
                    sourceDao.insert(updated)
                }
            }
            // The marker is written only after every feed has been processed. apply persists it
            // asynchronously.
            if (!migrated) syncPrefs.edit().putBoolean("v040_done", true).apply()
            BuiltinSources.initialized = true
        }
    }

    /**
     * Double-checked locking: the instance is checked again inside the lock so only one database
     * is built. Using applicationContext keeps the singleton from holding an activity.
     */
    fun getInstance(context: Context): SynenexDatabase = SynenexDatabase.instance ?: synchronized(this) {
        SynenexDatabase.instance ?: Room.databaseBuilder(context.applicationContext, SynenexDatabase::class.java, "synenex-local.db").addMigrations(SynenexDatabase.migration12).allowMainThreadQueries().build().also { SynenexDatabase.instance = it }
    }
}
