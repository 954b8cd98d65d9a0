/*
 * Holds a code and plate pair, and both fields default to null.
 */
package com.lw.pls.smartphonelocator.services.clients

data class PairAutomotorQrModel (
    var code: String? = null,
    var plate: String? = null
)
