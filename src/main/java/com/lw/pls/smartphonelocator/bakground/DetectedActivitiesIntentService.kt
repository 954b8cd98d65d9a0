/*
 * Turns activity-recognition results into stored state and an app broadcast. From each result it
 * takes the most probable activity, skips unknown and tilting, and stops if the type matches the
 * one already stored in AppStateManager. On a change it stores the new type and the time the
 * device became still, then sends a broadcast that carries the numeric type and a readable name.
 * It runs on the IntentService worker thread, one intent at a time.
 */
package com.lw.pls.smartphonelocator.bakground

import android.app.IntentService
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.lw.pls.smartphonelocator.core.AppStateManager

//This handler will be execute when there is a new mobile activity status
class DetectedActivitiesIntentService : IntentService(DetectedActivitiesIntentService::class.java.name) {
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        if (!ActivityRecognitionResult.hasResult(intent)) {
            return
        }
        // hasResult is checked first, but a null result still ends handling here.
        val result = ActivityRecognitionResult.extractResult(intent) ?: return

        val mostProbableActivity = result.mostProbableActivity

        //Unknown and tilting states are ignored
        if (mostProbableActivity.type == DetectedActivity.UNKNOWN || mostProbableActivity.type == DetectedActivity.TILTING) {
            return
        }

        val lastDetectedActivityType = AppStateManager.getLastDetectedActivityType()
        // A repeated type leaves all stored state alone, so the still-entry time keeps its first
        // value for as long as the device stays still.
        if(lastDetectedActivityType == mostProbableActivity.type) {
            return
        }

        //to compute the time the device has remained still
        AppStateManager.saveLastDetectedActivityType(mostProbableActivity.type)
        // The time is reset first so that any non-still type clears it; only STILL writes a real
        // value below.
        AppStateManager.saveLastStillStateEnteringTime(0)
        if (mostProbableActivity.type == DetectedActivity.STILL) {
            // result.time is in milliseconds and is stored in seconds, so 1234567 ms is stored as
            // 1234.
            AppStateManager.saveLastStillStateEnteringTime(result.time /1000)
        }

        broadcastNewActivity(mostProbableActivity)
    }


    private fun broadcastNewActivity(activity: DetectedActivity) {
        // Receivers match this action string and read the int extra "type" and the string extra
        // "typeName".
        val intent = Intent("com.lw.pls.smartphonelocator.LAST_DETECTED_ACTIVITY")
        intent.putExtra("type", activity.type)
        intent.putExtra("typeName", getActivityString(activity.type))
        sendBroadcast(intent)
    }

    private fun getActivityString(detectedActivityType: Int): String {
        // Unknown and tilting are filtered out before this is called, so here "unknown" comes only
        // from a type that is not listed.
        return when (detectedActivityType) {
            DetectedActivity.ON_BICYCLE -> "bicycle"
            DetectedActivity.ON_FOOT -> "foot"
            DetectedActivity.RUNNING -> "running"
            DetectedActivity.STILL -> "still"
            DetectedActivity.IN_VEHICLE -> "vehicle"
            DetectedActivity.TILTING -> "tilting"
            DetectedActivity.WALKING -> "walking"
            else -> "unknown"
        }
    }
}
