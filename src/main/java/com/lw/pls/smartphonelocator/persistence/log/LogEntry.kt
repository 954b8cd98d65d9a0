/*
 * Realm-stored, serializable log record. The tag and message constructor stamps the current time
 * and a label for the last activity type from AppStateManager. The no-argument constructor leaves
 * the defaults of 0 and null.
 */
package com.lw.pls.smartphonelocator.persistence.log

import com.google.android.gms.location.DetectedActivity
import com.lw.pls.smartphonelocator.core.AppStateManager
import io.realm.RealmObject
import java.io.Serializable
import java.util.Date

open class LogEntry() : RealmObject(), Serializable {
    var entryTimeAsEpoch: Long = 0
    var entryTime: Date? = null
    var tag: String? = null
    var message: String? = null
    var detectedActivityAsString: String? = null

    constructor(tag: String, message: String) : this() {
        // Each field calls Date() on its own, so the epoch value and entryTime can differ by a few
        // milliseconds.
        entryTimeAsEpoch = Date().time
        entryTime = Date()
        this.tag = tag
        this.message = message
        detectedActivityAsString = getActivityString(AppStateManager.getLastDetectedActivityType())
    }

    /**
     * Known DetectedActivity types become short lowercase labels; any other value becomes
     * "unknown".
     */
    private fun getActivityString(detectedActivityType: Int): String {
        val activityString: String
        when (detectedActivityType) {
            DetectedActivity.IN_VEHICLE -> activityString = "vehicle"
            DetectedActivity.ON_BICYCLE -> activityString = "bicycle"
            DetectedActivity.ON_FOOT -> activityString = "foot"
            DetectedActivity.RUNNING -> activityString = "running"
            DetectedActivity.STILL -> activityString = "still"
            DetectedActivity.TILTING -> activityString = "tilting"
            DetectedActivity.WALKING -> activityString = "walking"
            else -> activityString = "unknown"
        }
        return activityString
    }
}
