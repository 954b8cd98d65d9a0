/*
 * Tests DetectedActivitiesIntentService the way Play services reaches it. Starting
 * MovementDetector creates the service PendingIntent, and detect() fires that intent with a
 * serialized result. It then runs the started intent service by hand. The checks cover the stored
 * activity type, the still start time and the LAST_DETECTED_ACTIVITY broadcasts, each as a pair of
 * type and name.
 */
package com.lw.pls.smartphonelocator.bakground

import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DetectedActivitiesIntentServiceTest : AppTestBase() {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startDetector() {
        // Must run first: with FLAG_NO_CREATE, detect() only finds the PendingIntent that this
        // start created.
        Robolectric.buildService(MovementDetector::class.java).create().startCommand(0, 1)
    }

    /** Does what Play services does: fills MovementDetector's PendingIntent with the serialized result. */
    private fun detect(type: Int, timeMillis: Long) {
        val result = ActivityRecognitionResult(DetectedActivity(type, 90), timeMillis, 1L)
        PendingIntent.getService(app, 101, Intent(app, DetectedActivitiesIntentService::class.java), PendingIntent.FLAG_NO_CREATE)
                .send(app, 0, Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                        SafeParcelableSerializer.serializeToBytes(result)))
        // Under Robolectric, sending the intent only records the started service, so the intent
        // service is built and run here with that intent.
        val started = shadowOf(app).nextStartedService
        Robolectric.buildIntentService(DetectedActivitiesIntentService::class.java, started).create().handleIntent()
    }

    private fun broadcasts() = shadowOf(app).broadcastIntents.filter { it.action == "com.lw.pls.smartphonelocator.LAST_DETECTED_ACTIVITY" }
            .map { it.getIntExtra("type", -1) to it.getStringExtra("typeName") }

    @Test
    fun stillActivityIsSavedWithItsStartTimeAndBroadcast() {
        detect(DetectedActivity.STILL, 1_700_000_000_123L)

        assertEquals(DetectedActivity.STILL, AppStateManager.getLastDetectedActivityType())
        // The detection at 1_700_000_000_123 ms is stored as 1_700_000_000 s with the milliseconds
        // dropped, so 60 s have elapsed at 1_700_000_060.
        assertEquals(60L, AppStateManager.getStillStateElapsedTime(1_700_000_060L))
        assertEquals(listOf(DetectedActivity.STILL to "still"), broadcasts())
    }

    @Test
    fun onlyAChangeOfKnownActivityIsSavedAndBroadcast() {
        detect(DetectedActivity.STILL, 1_700_000_000_000L)
        // A repeat keeps the still start time; unknown and tilting are ignored.
        detect(DetectedActivity.STILL, 1_700_000_030_000L)
        detect(DetectedActivity.TILTING, 1_700_000_031_000L)
        detect(DetectedActivity.UNKNOWN, 1_700_000_032_000L)
        // Still 60, not 30: the repeat at 1_700_000_030 kept the first start time.
        assertEquals(60L, AppStateManager.getStillStateElapsedTime(1_700_000_060L))

        detect(DetectedActivity.IN_VEHICLE, 1_700_000_040_000L)
        assertEquals(DetectedActivity.IN_VEHICLE, AppStateManager.getLastDetectedActivityType())
        // Leaving still resets the elapsed time to 0.
        assertEquals(0L, AppStateManager.getStillStateElapsedTime(1_700_000_060L))
        // Only two broadcasts: the repeat, tilting and unknown sent none.
        assertEquals(listOf(DetectedActivity.STILL to "still", DetectedActivity.IN_VEHICLE to "vehicle"), broadcasts())
    }
}
