/*
 * Checks CurvingEvaluator.evaluate, which takes a window of fixes and returns whether the net
 * bearing change makes a curve, along with the fixes to keep. The threshold follows the last
 * detected activity stored in AppStateManager: 45 degrees with none, 10 in a vehicle, and STILL
 * lets even a 179-degree turn pass. A curve keeps its endpoints, plus any corner that lies off
 * their chord; no curve keeps only the newest fix.
 */
package com.lw.pls.smartphonelocator.logic

import com.google.android.gms.location.DetectedActivity
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.AppTestBase
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import org.junit.Assert.assertEquals
import org.junit.Test

class CurvingEvaluatorTest : AppTestBase() {
    /** Fixes with these bearings (all at [speed], with a bearing); the result as (curving, bearings returned). */
    private fun turn(vararg bearings: Float, speed: Float = 10f, hasBearing: Boolean = true) =
            CurvingEvaluator().evaluate(ArrayList(bearings.mapIndexed { i, b ->
                GpsDataPayload(generatedTimeAsEpoch = i.toLong(), lat = -33.45 + i * 1e-4, speed = speed, hasBearing = hasBearing, bearing = b)
            })).let { it.first to it.second.map { p -> p.bearing } }

    @Test
    fun aNetTurnBeyondTheActivitysThresholdIsACurve() {
        // No activity yet: 45 degrees.
        assertEquals(false to listOf(45f), turn(0f, 20f, 45f))
        // A net turn of 46 exceeds 45, so the endpoints 0 and 46 are kept and the middle 20 is
        // dropped.
        assertEquals(true to listOf(0f, 46f), turn(0f, 20f, 46f))
        // 350 to 40 is a 50-degree turn across north, not 310, so it curves.
        assertEquals(true to listOf(350f, 40f), turn(350f, 40f))
        // Out and back again is no curve.
        assertEquals(false to listOf(10f), turn(0f, 90f, 10f))
        // Standing still, or no bearings: no curve, the newest point.
        assertEquals(false to listOf(90f), turn(0f, 90f, speed = 0.5f))
        // Without bearings no angle can be measured, so only the newest point comes back.
        assertEquals(false to listOf(90f), turn(0f, 90f, hasBearing = false))

        AppStateManager.saveLastDetectedActivityType(DetectedActivity.IN_VEHICLE)
        // In a vehicle the threshold drops to 10 degrees: 11 curves and 10 does not.
        assertEquals(true to listOf(0f, 11f), turn(0f, 11f))
        assertEquals(false to listOf(10f), turn(0f, 10f))
        AppStateManager.saveLastDetectedActivityType(DetectedActivity.STILL)
        assertEquals(false to listOf(179f), turn(0f, 179f))
    }

    @Test
    fun aCurveKeepsACornerMetresOffItsChord() {
        val corner = arrayListOf(-33.45 to -70.66, -33.449 to -70.66, -33.449 to -70.659).mapIndexedTo(ArrayList()) { i, (lat, lng) ->
            GpsDataPayload(lat = lat, lng = lng, speed = 10f, hasBearing = true, bearing = i * 45f)
        }
        // The middle point is a right-angle corner about 100 m off the chord from first to last,
        // so all three points are kept.
        assertEquals(listOf(0f, 45f, 90f), CurvingEvaluator().evaluate(corner).second.map { it.bearing })
    }
}
