package com.lw.pls.smartphonelocator.core

import org.junit.Assert.assertEquals
import org.junit.Test

class DistanceUnitConverterTest {
    @Test
    fun metersBecomeKilometersUnrounded() {
        assertEquals(listOf(2.5, 0.999, 0.0, 0.001), listOf(2500.0, 999.0, 0.0, 1.0).map { DistanceUnitConverter.fromMetersToKilometers(it) })
    }
}
