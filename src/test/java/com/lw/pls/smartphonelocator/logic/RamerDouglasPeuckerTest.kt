package com.lw.pls.smartphonelocator.logic

import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import org.junit.Assert.assertEquals
import org.junit.Test

class RamerDouglasPeuckerTest {
    private fun simplify(epsilon: Double, vararg points: Pair<Double, Double>) =
            RamerDouglasPeucker.douglasPeucker(ArrayList(points.map { GpsDataPayload(lat = it.first, lng = it.second) }), epsilon)
                    .map { it.lat to it.lng }

    @Test
    fun keepsOnlyPointsFartherThanEpsilonFromTheSegment() {
        assertEquals(listOf(0.0 to 0.0, 3.0 to 3.0), simplify(0.1, 0.0 to 0.0, 1.0 to 1.0, 2.0 to 2.0, 3.0 to 3.0))
        assertEquals(listOf(0.0 to 0.0, 5.0 to 10.0, 10.0 to 0.0), simplify(1.0, 0.0 to 0.0, 5.0 to 10.0, 10.0 to 0.0))
        // Exactly epsilon away is dropped, just over it is kept.
        assertEquals(listOf(0.0 to 0.0, 2.0 to 0.0), simplify(1.0, 0.0 to 0.0, 1.0 to 1.0, 2.0 to 0.0))
        assertEquals(3, simplify(0.99, 0.0 to 0.0, 1.0 to 1.0, 2.0 to 0.0).size)
        // A point past the segment's end is measured to that end, not to the line.
        assertEquals(listOf(0.0 to 0.0, 4.0 to 0.0, 2.0 to 0.0), simplify(1.5, 0.0 to 0.0, 4.0 to 0.0, 2.0 to 0.0))
        assertEquals(listOf(1.0 to 1.0), simplify(1.0, 1.0 to 1.0))
        assertEquals(listOf(1.0 to 1.0, 2.0 to 2.0), simplify(1.0, 1.0 to 1.0, 2.0 to 2.0))
    }
}
