/*
 * Defines string constants inside a companion object, so callers read them as
 * LocalStorageKeys.Name without creating an instance. Comment headings sort them by area, and each
 * const is a compile-time constant that is inlined into every place that uses it.
 */
package com.lw.pls.smartphonelocator.core

/**
 * The class has no instance members; all content lives in its companion object.
 */
class LocalStorageKeys {

    companion object {

        // Device Info
        const val IMEI = "IMEI"
        const val ClientId = "ClientId"
        const val DeviceId = "DeviceId"

        // Phone Info
        const val PhoneNumber = "PhoneNumber"
        const val CountryCode = "CountryCode"
        const val CountryCodePosition = "CountryCodePosition"

        // State Manager
        const val CurrentLogIndex = "CurrentLogIndex"
        const val IsLoggingEnabled = "IsLoggingEnabled"
        const val IsParseLoggingEnabled = "IsParseLoggingEnabled"
        const val RequestedHelp = "RequestedHelp"

        // Activity Detection
        const val LastDetectedActivity = "LastDetectedActivity"
        const val LastStillStateEnteringTime = "LastStillStateEnteringTime"
        const val IgnitionOn = "IgnitionOn"

        // Linked Vehicle Information
        const val LinkedVehicleId = "LinkedVehicleId"
        const val LinkedVehiclePlate = "LinkedVehiclePlate"
        const val LinkedVehicleModel = "LinkedVehicleModel"
        /**
         * The constant's name and its string differ: its value carries a trailing "1", and only
         * that exact string is ever used.
         */
        const val LinkedVehicleColor = "LinkedVehicleColor1"

        // API
        const val ApiUrl: String = "apiUrl"
        const val ApiAccess: String = "apiAccess"
        /**
         * ApiAccess and ACCESS hold different strings, "apiAccess" and "Access", so they are
         * separate names.
         */
        const val ACCESS: String = "Access"
        const val ApiRealm: String = "apiRealm"
        const val ApiUserName: String = "apiUserName"
        const val ApiUserAccess: String = "apiUserAccess"
        const val ParseLiveQueryUrl: String = "parseLiveQueryUrl"
        const val Number: String = "Number"
        const val ClientSubdomain: String = "ClientSubdomain"
        const val AcceptedTermsOfUse: String = "acceptedTermsOfUse"
        const val AcceptedPermissionBackground: String = "acceptedPermissionBackground"
        const val IsFirstVersionVulnerabilities: String = "isFirstVersionVulnerabilities"

    }
}
