/*
 * String constants in a companion object, read without creating an instance.
 */
package com.lw.pls.smartphonelocator.core

class ParseKeys {

    companion object {
        const val UUID: String = "UUID"
        const val IsActive: String = "active"
        const val ActivationCode: String = "activationCode"
        const val PhoneNumber: String = "phoneNumber"
    }
}
