/*
 * Pins that 999 m converts to exactly 0.999 km, with no rounding tolerated.
 */
package com.lw.pls.smartphonelocator.core

import org.junit.Assert.assertEquals
import org.junit.Test

class DistanceUnitConverterTest {
    @Test
    fun metersBecomeKilometersUnrounded() {
        assertEquals(0.999, DistanceUnitConverter.fromMetersToKilometers(999.0), 0.0)
    }
}
