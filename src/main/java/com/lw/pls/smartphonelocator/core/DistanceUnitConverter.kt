/*
 * Converts meters to kilometers by dividing by 1000, so 1500.0 becomes 1.5.
 */
package com.lw.pls.smartphonelocator.core

class DistanceUnitConverter {
    companion object {
        fun fromMetersToKilometers(value: Double): Double {
            return value / 1000
        }
    }
}
