/*
 * Checks HarshEvaluator's acceleration and braking tests over one-second fixes: harsh means the
 * opening speed change divided by its elapsed time exceeds 1.66 m/s², and the point returned ends
 * that change.
 */
package com.lw.pls.smartphonelocator.logic

import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import org.junit.Assert.assertEquals
import org.junit.Test

class HarshEvaluatorTest {
    /** One fix a second with these speeds (m/s); the result as (harsh, speed of the point returned). */
    private fun run(evaluate: (ArrayList<GpsDataPayload>) -> Pair<Boolean, GpsDataPayload?>, vararg speeds: Float, step: Long = 1) =
            evaluate(ArrayList(speeds.mapIndexed { i, v -> GpsDataPayload(generatedTimeAsEpoch = i * step, speed = v) }))
                    .let { it.first to it.second?.speed }

    @Test
    fun accelerationIsHarshAbove166OverTheOpeningRise() {
        val harsh = HarshEvaluator()::evaluateAcceleration
        // A level stretch continues the rise, which ends at 9: (9 - 2) / 2 s = 3.5.
        assertEquals(true to 9f, run(harsh, 2f, 2f, 9f, 7f))
        // 1.7 m/s over 1 s is above 1.66, while exactly 1.66 is not.
        assertEquals(true to 1.7f, run(harsh, 0f, 1.7f))
        assertEquals(false to 1.66f, run(harsh, 0f, 1.66f))
        assertEquals(false to 3f, run(harsh, 5f, 3f))
        // Zero elapsed time can never count as harsh.
        assertEquals(false to 9f, run(harsh, 0f, 9f, step = 0))
        // A single fix gives no change and no point.
        assertEquals(false to null, run(harsh, 9f))
    }

    @Test
    fun brakingIsHarshAbove166OverTheOpeningFall() {
        val harsh = HarshEvaluator()::evaluateBraking
        // The fall runs 20, 20, 6: 14 m/s over 2 s is 7; the later rise to 8 ends it.
        assertEquals(true to 6f, run(harsh, 20f, 20f, 6f, 8f))
        assertEquals(true to 8.3f, run(harsh, 10f, 8.3f))
        // 10 to 8.34 is a fall of 1.66, not above the threshold.
        assertEquals(false to 8.34f, run(harsh, 10f, 8.34f))
        assertEquals(false to 12f, run(harsh, 10f, 12f))
        assertEquals(false to 0f, run(harsh, 9f, 0f, step = 0))
        assertEquals(false to null, run(harsh, 9f))
    }
}
