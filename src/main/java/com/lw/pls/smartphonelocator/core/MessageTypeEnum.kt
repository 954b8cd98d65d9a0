package com.lw.pls.smartphonelocator.core

/**
 * Each type carries a fixed integer code, read through value. The codes run from 1 to 10.
 */
enum class MessageTypeEnum(val value: Int) {
    Gps(1),
    Sos(2),
    Checkin(3),
    RequestCreationGeopoint (4),
    IgnitionOn (5),
    IgnitionOff (6),
    HarshAcceleration(7),
    HarshBraking(8),
    linkAutomotor(9),
    unlinkAutomotor(10);
}
