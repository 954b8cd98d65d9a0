/*
 * Writes log entries to two alternating Realm files, chosen by an index kept in AppStateManager.
 * log() checks the current file first. When that file holds more than 500 entries, log() dumps it,
 * flips the index, and then inserts into the newly current file. dump() turns every entry into a
 * Parse "Log" object, empties and compacts the local file, and uploads the objects in the
 * background only when Parse logging is enabled.
 */
package com.lw.pls.smartphonelocator.persistence.log

import com.lw.pls.smartphonelocator.core.AppStateManager
import com.parse.ParseObject
import com.parse.SaveCallback
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.annotations.RealmModule
import java.util.Calendar
import java.util.Date

object LoggingSystemRepository {
    @RealmModule(classes = arrayOf(LogEntry::class))
    class LoggingModule

    /**
     * Each index gets its own file, log.0.realm or log.1.realm, limited to LogEntry. A schema
     * change deletes the file instead of migrating it.
     */
    private fun getConfig(currentLogIndex: Int): RealmConfiguration {
        val configuration = RealmConfiguration.Builder()
                .name("log." + currentLogIndex + ".realm")
                .modules(LoggingModule())
                .deleteRealmIfMigrationNeeded()
                .build()
        return configuration
    }

    fun log(tag: String, message: String) {
        val currentLogIndex = AppStateManager.getCurrentLogIndex()
        // The check runs before the insert, so a file tops out at 501 entries: with 501 stored,
        // the next call rotates.
        if (count(currentLogIndex) > 500) {
            dump(currentLogIndex)
            // The index toggles between 0 and 1, and any value other than 0 becomes 0.
            AppStateManager.saveCurrentLogIndex(if (currentLogIndex == 0) 1 else 0)
        }

        // The index is read again so that, after a switch, the entry lands in the new file.
        val realm = Realm.getInstance(getConfig(AppStateManager.getCurrentLogIndex()))
        realm.executeTransaction { r -> r.insert(LogEntry(tag, message)) }
        realm.close()
    }

    fun dump(index: Int) {
        val realm = Realm.getInstance(getConfig(index))
        val results = realm.where(LogEntry::class.java).findAll()
        val list = ArrayList<ParseObject>()
        for (entry in results) {
            val parseObject = ParseObject("Log")
            parseObject.put("entryTimeAsEpoch", entry.entryTimeAsEpoch)
            parseObject.put("entryTime", entry.entryTime)

            // Logs should expire after 120 minutes.
            val cal = Calendar.getInstance()
            cal.setTime(Date())
            // This expiry is counted from the time of the dump, not from entry.entryTime.
            cal.add(Calendar.MINUTE, 120)
            parseObject.put("expireAt", cal.getTime())

            parseObject.put("imei", AppStateManager.getImei())
            parseObject.put("tag", entry.tag)
            parseObject.put("message", entry.message)
            parseObject.put("detectedActivityAsString", entry.detectedActivityAsString)
            list.add(parseObject)
        }

        // Local entries are deleted before the upload starts, so when Parse logging is disabled
        // they are discarded.
        realm.executeTransaction { r -> r.deleteAll() }
        realm.close()

        // Compaction runs after close() because Realm compacts only a file with no open instances.
        Realm.compactRealm(getConfig(index))

        if (AppStateManager.isParseLoggingEnabled()) {
            // The callback ignores the outcome of the save.
            ParseObject.saveAllInBackground(list, SaveCallback {
                // Nothing
            })
        }
    }

    /**
     * Opens a Realm only to count the entries, then closes it.
     */
    private fun count(index: Int): Long {
        val realm = Realm.getInstance(getConfig(index))
        val count = realm.where(LogEntry::class.java).count()
        realm.close()
        return count
    }
}
