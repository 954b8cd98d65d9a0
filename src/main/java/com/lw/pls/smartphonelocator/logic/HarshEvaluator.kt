/*
 * Flags harsh acceleration or harsh braking in a time-ordered window of GPS fixes. Both methods
 * follow the opening run of rising (or falling) speed from the first fix. They divide the speed
 * change by the time between the run's ends and return the run's end fix when that rate exceeds
 * accelerationThreshold.
 */
package com.lw.pls.smartphonelocator.logic

import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload

class HarshEvaluator {

    /**
     * Compared with speed change per unit of generatedTimeAsEpoch, in whatever units those fields
     * hold.
     */
    val accelerationThreshold = 1.66;

    fun evaluateAcceleration(sample: ArrayList<GpsDataPayload>): Pair<Boolean, GpsDataPayload?> {

        if(sample.size <= 1) {
            return Pair(false, null)
        }

        var slowVector = GpsDataPayload()
        var fastVector = GpsDataPayload()

        // Stops at the first drop in speed, so fastVector is the peak of the opening climb; e.g.
        // speeds 5, 8, 12, 10 at times 0, 1, 2, 3 give (12 - 5) / 2 = 3.5, which is flagged.
        for(x in 0 until sample.size - 1) {
            if(sample[x + 1].speed < sample[x].speed) {
                break
            } else {
                slowVector = sample[0]
                fastVector = sample[x + 1]
            }
        }

        // A zero time span would divide by zero, so the window is reported as not harsh.
        if(fastVector.generatedTimeAsEpoch - slowVector.generatedTimeAsEpoch == 0L) {
            return Pair(false, sample.last())
        }

        val rateOfAcceleration = (fastVector.speed - slowVector.speed) /
                (fastVector.generatedTimeAsEpoch - slowVector.generatedTimeAsEpoch)

        if(rateOfAcceleration <= accelerationThreshold) {
            return Pair(false, sample.last())
        }

        return Pair(true, fastVector)
    }

    fun evaluateBraking(sample: ArrayList<GpsDataPayload>): Pair<Boolean, GpsDataPayload?> {

        if(sample.size <= 1) {
            return Pair(false, null)
        }

        var slowVector = GpsDataPayload()
        var fastVector = GpsDataPayload()

        // Mirror of the acceleration loop, stopping at the first rise; speeds 20, 15, 9 at times
        // 0, 2, 4 give |9 - 20| / 4 = 2.75, which is flagged.
        for(x in 0 until sample.size - 1) {
            if(sample[x].speed < sample[x + 1].speed) {
                break
            } else {
                slowVector = sample[0]
                fastVector = sample[x + 1]
            }
        }

        if(fastVector.generatedTimeAsEpoch - slowVector.generatedTimeAsEpoch == 0L) {
            return Pair(false, sample.last())
        }

        // Note the absolute value in RoA. Deceleration.
        val rateOfAcceleration = Math.abs(
            (fastVector.speed - slowVector.speed) / (fastVector.generatedTimeAsEpoch - slowVector.generatedTimeAsEpoch)
        )

        if(rateOfAcceleration <= accelerationThreshold) {
            return Pair(false, sample.last())
        }

        return Pair(true, fastVector)
    }

}
