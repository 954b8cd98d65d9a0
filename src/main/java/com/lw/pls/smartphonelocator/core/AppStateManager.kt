/*
 * Persists the app's settings, identifiers, credentials and last GPS fix as named key-value
 * entries through StateManagerRepository, exposed as static save/get pairs on a companion object.
 * Most string values pass through SecretKeysManager.encryptedData before storage and
 * decryptingData after reading, while flags, counters, timestamps and location fields are stored
 * as plain values. Each save and get pair must use the same key string, which does not always
 * match the method name: for example, the API password lives under "apiUserAccess". Saving either
 * the country code or the local number rebuilds the stored full phone number, and
 * clearDataFromLocalStorage blanks only the string entries.
 */
package com.lw.pls.smartphonelocator.core

import com.lw.pls.smartphonelocator.persistence.master.StateManagerRepository
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload

import java.text.MessageFormat

class AppStateManager {
    companion object {
        fun getImei(): String {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("IMEI"))
        }

        /**
         * Writes only when encryption yields a non-null result, so a failed encryption keeps
         * whatever IMEI was stored before. The client id, device id, subdomain and API token
         * savers follow the same rule.
         */
        fun saveImei(imei: String) {
            val encryptedData = SecretKeysManager.encryptedData(imei)
            if (encryptedData != null) {
                StateManagerRepository.setString("IMEI", encryptedData)
            }
        }

        fun getClientId(): String {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("ClientId"))
        }

        fun saveClientId(clientId: String) {
            val encryptedData = SecretKeysManager.encryptedData(clientId)
            if (encryptedData != null) {
                StateManagerRepository.setString("ClientId", encryptedData)
            }
        }

        fun getDeviceId(): String {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("DeviceId"))
        }

        fun saveDeviceId(deviceId: String) {
            val encryptedData = SecretKeysManager.encryptedData(deviceId)
            if (encryptedData != null) {
                StateManagerRepository.setString("DeviceId", encryptedData)
            }
        }

        fun getClientSubdomain(): String {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("ClientSubdomain"))
        }

        fun saveClientSubdomain(domain: String) {
            val encryptedData = SecretKeysManager.encryptedData(domain)
            if (encryptedData != null) {
                StateManagerRepository.setString("ClientSubdomain", encryptedData)
            }
        }

        /**
         * Passes -1 as the fallback, so a caller can tell an unsaved activity from a stored type.
         * getCurrentLogIndex below relies on the repository's own default instead.
         */
        fun getLastDetectedActivityType(): Int {
            return StateManagerRepository.getInt("LastDetectedActivity", -1)
        }

        fun saveLastDetectedActivityType(type: Int) {
            StateManagerRepository.setInt("LastDetectedActivity", type)
        }

        fun saveCurrentLogIndex(index: Int) {
            StateManagerRepository.setInt("CurrentLogIndex", index)
        }

        fun getCurrentLogIndex(): Int {
            return StateManagerRepository.getInt("CurrentLogIndex")
        }

        /**
         * Flattens the payload into one entry per field under keys prefixed "gps.", chaining
         * because each setter returns the repository. accuracyTag and provider must be non-null.
         * The !! throws NullPointerException when that argument is evaluated, and by then the
         * preceding keys in the chain have already been written.
         */
        fun saveLastKnownLocation(payload: GpsDataPayload) {
            StateManagerRepository
                .setLong("gps.generatedTimeAsEpoch", payload.generatedTimeAsEpoch)
                .setLong("gps.messageTimeAsEpoch", payload.messageTimeAsEpoch)
                .setDouble("gps.lat", payload.lat)
                .setDouble("gps.lng", payload.lng)
                .setFloat("gps.speed", payload.speed)
                .setFloat("gps.accuracy", payload.accuracy)
                .setString("gps.accuracyTag", payload.accuracyTag!!)
                .setDouble("gps.altitude", payload.altitude)
                .setFloat("gps.batteryPercentage", payload.batteryPercentage)
                .setBool("gps.hasBearing", payload.hasBearing)
                .setFloat("gps.bearing", payload.bearing)
                .setFloat("gps.bearingAccuracyDegrees", payload.bearingAccuracyDegrees)
                .setString("gps.provider", payload.provider!!)
                .setFloat("gps.speedAccuracyMetersPerSecond", payload.speedAccuracyMetersPerSecond)
                .setFloat("gps.verticalAccuracyMeters", payload.verticalAccuracyMeters)
                .setInt("gps.detectedActivity", payload.detectedActivity)
                .setBool("gps.wasCurving", payload.wasCurving)
        }

        /**
         * Rebuilds a payload from the same 17 "gps." keys written by saveLastKnownLocation.
         * Renaming a key in one method without the other makes this read a key that is never
         * written.
         */
        fun getLastKnownLocation(): GpsDataPayload {
            return GpsDataPayload(
                generatedTimeAsEpoch = StateManagerRepository.getLong("gps.generatedTimeAsEpoch"),
                messageTimeAsEpoch = StateManagerRepository.getLong("gps.messageTimeAsEpoch"),
                lat = StateManagerRepository.getDouble("gps.lat"),
                lng = StateManagerRepository.getDouble("gps.lng"),
                speed = StateManagerRepository.getFloat("gps.speed"),
                accuracy = StateManagerRepository.getFloat("gps.accuracy"),
                accuracyTag = StateManagerRepository.getString("gps.accuracyTag"),
                altitude = StateManagerRepository.getDouble("gps.altitude"),
                batteryPercentage = StateManagerRepository.getFloat("gps.batteryPercentage"),
                hasBearing = StateManagerRepository.getBool("gps.hasBearing"),
                bearing = StateManagerRepository.getFloat("gps.bearing"),
                bearingAccuracyDegrees = StateManagerRepository.getFloat("gps.bearingAccuracyDegrees"),
                provider = StateManagerRepository.getString("gps.provider"),
                speedAccuracyMetersPerSecond = StateManagerRepository.getFloat("gps.speedAccuracyMetersPerSecond"),
                verticalAccuracyMeters = StateManagerRepository.getFloat("gps.verticalAccuracyMeters"),
                detectedActivity = StateManagerRepository.getInt("gps.detectedActivity"),
                wasCurving = StateManagerRepository.getBool("gps.wasCurving")
            )
        }

        /**
         * Shares the "CountryCodePosition" key with saveCountryPosition despite the different
         * method names, and the value is a plain int, not encrypted.
         */
        fun getCountryCodePosition(): Int {
            return StateManagerRepository.getInt("CountryCodePosition")
        }

        fun saveCountryPosition(countryPosition: Int) {
            StateManagerRepository.setInt("CountryCodePosition", countryPosition)
        }

        fun getCountryCode(): String? {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("CountryCode"))
        }

        /**
         * Stores the encrypted code, then reads both parts back decrypted and joins them with
         * MessageFormat "{0}{1}". For example, code "55" and number "11987654321" give
         * "5511987654321", which savePhoneNumber stores. If either getter returns null,
         * MessageFormat inserts the text "null" in its place.
         */
        fun saveCountryCode(countryCode: String) {
            StateManagerRepository.setString("CountryCode",
                SecretKeysManager.encryptedData(countryCode))
            val phone: String = MessageFormat.format("{0}{1}",
                getCountryCode(),
                getNumber())
            savePhoneNumber(phone)
        }

        fun getNumber(): String? {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("Number"))
        }

        /**
         * Mirrors saveCountryCode: whichever of the two is saved last rebuilds PhoneNumber. Once
         * both have been saved, the combined value is the same regardless of order.
         */
        fun saveNumber(number: String) {
            StateManagerRepository.setString("Number", SecretKeysManager.encryptedData(number))
            val phone: String = MessageFormat.format("{0}{1}", getCountryCode(), getNumber())
            savePhoneNumber(phone)
        }

        /**
         * Returns the combined country code plus number built by saveCountryCode or saveNumber,
         * unless savePhoneNumber was called directly with another value.
         */
        fun getPhoneNumber(): String {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("PhoneNumber"))
        }

        fun savePhoneNumber(phoneNumber: String) {
            StateManagerRepository.setString("PhoneNumber",
                SecretKeysManager.encryptedData(phoneNumber))
        }

        fun getLinkedVehiclePlate(): String? {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("LinkedVehiclePlate"))
        }

        fun saveLinkedVehiclePlate(plate: String) {
            StateManagerRepository.setString("LinkedVehiclePlate",
                SecretKeysManager.encryptedData(plate))
        }

        fun getLinkedVehicleModel(): String? {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("LinkedVehicleModel"))
        }

        fun saveLinkedVehicleModel(model: String) {
            StateManagerRepository.setString("LinkedVehicleModel",
                SecretKeysManager.encryptedData(model))
        }

        fun getLinkedVehicleId(): String {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("LinkedVehicleId"))
        }

        fun saveLinkedVehicleId(id: String) {
            StateManagerRepository.setString("LinkedVehicleId",
                SecretKeysManager.encryptedData(id))
        }

        /**
         * The time is stored as given. getStillStateElapsedTime subtracts it from a
         * caller-supplied time, so both must use the same clock and unit.
         */
        fun saveLastStillStateEnteringTime(time: Long) {
            StateManagerRepository.setLong("LastStillStateEnteringTime", time)
        }

        /**
         * A stored 0 means no still state has been recorded and yields 0. Otherwise, with entry at
         * 10000 and currentTime 25000, the result is 15000. Saving 0 is therefore how the timer is
         * reset.
         */
        fun getStillStateElapsedTime(currentTime: Long): Long {
            if (StateManagerRepository.getLong("LastStillStateEnteringTime") == 0L) {
                return 0L
            }

            return currentTime - StateManagerRepository.getLong("LastStillStateEnteringTime")
        }

        /**
         * Toggles the flag read by isParseLoggingEnabled, which passes false as the fallback so
         * logging reads as off until enabled.
         */
        fun enableParseLogging() {
            StateManagerRepository.setBool("IsParseLoggingEnabled", true)
        }

        fun disableParseLogging() {
            StateManagerRepository.setBool("IsParseLoggingEnabled", false)
        }

        fun isParseLoggingEnabled(): Boolean {
            return StateManagerRepository.getBool("IsParseLoggingEnabled", false)
        }

        /**
         * Stored under "Access", separate from the "apiAccess" entry used by saveApiToken and
         * getApiToken.
         */
        fun getToken(): String {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("Access"))
        }

        fun saveToken(token: String) {
            StateManagerRepository.setString("Access",
                SecretKeysManager.encryptedData(token))
        }
        fun saveRequestedHelpActivationCode(value: Boolean) {
            StateManagerRepository.setBool("RequestedHelp", value)
        }

        fun requestedHelpActivationCode(): Boolean {
            return StateManagerRepository.getBool("RequestedHelp", false)
        }

        /**
         * Stored as a plain flag with false as the fallback, so ignition reads as off until a
         * value is saved.
         */
        fun updateVehicleVirtualIgnitionOn(value: Boolean) {
            StateManagerRepository.setBool("IgnitionOn", value)
        }

        fun isVehicleVirtualIgnitionOn(): Boolean {
            return StateManagerRepository.getBool("IgnitionOn", false)
        }

        fun saveLinkedVehicleColor1(color1: String) {
            StateManagerRepository.setString("LinkedVehicleColor1",
                SecretKeysManager.encryptedData(color1))
        }

        fun getLinkedVehicleColor1(): String? {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("LinkedVehicleColor1"))
        }

        fun saveAcceptedTermsOfUse(isAccepted: Boolean) {
            StateManagerRepository.setBool("acceptedTermsOfUse", isAccepted)
        }

        fun getAcceptedTermsOfUse(): Boolean {
            return StateManagerRepository.getBool("acceptedTermsOfUse", false)
        }

        fun saveApiUserName(apiUserName: String) {
            StateManagerRepository.setString("apiUserName",
                SecretKeysManager.encryptedData(apiUserName))
        }

        fun getApiUserName(): String {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("apiUserName"))
        }

        /**
         * The password is kept under the key "apiUserAccess", which getApiUserPassword and
         * clearDataFromLocalStorage also use.
         */
        fun saveApiPassword(apiPassword: String) {
            StateManagerRepository.setString("apiUserAccess",
                SecretKeysManager.encryptedData(apiPassword))
        }

        fun getApiUserPassword(): String {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("apiUserAccess"))
        }

        fun saveApiRealm(apiRealm: String) {
            StateManagerRepository.setString("apiRealm",
                SecretKeysManager.encryptedData(apiRealm))
        }

        fun getApiRealm(): String {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("apiRealm"))
        }

        fun saveApiUrl(api: String) {
            StateManagerRepository.setString("apiUrl", SecretKeysManager.encryptedData(api))
        }

        fun getApiUrl(): String? {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("apiUrl"))
        }

        fun saveParseLiveQueryUrl(parseLiveQueryUrl: String) {
            StateManagerRepository.setString("parseLiveQueryUrl",
                SecretKeysManager.encryptedData(parseLiveQueryUrl))
        }

        fun getParseLiveQueryUrl(): String? {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("parseLiveQueryUrl"))
        }

        /**
         * Like saveImei, skips the write when encryption returns null, so the previously stored
         * token stays in place.
         */
        fun saveApiToken(token: String) {
            val encryptedData: String? = SecretKeysManager.encryptedData(token)
            if (encryptedData != null) {
                StateManagerRepository.setString("apiAccess", encryptedData)
            }
        }

        fun getApiToken(): String? {
            return SecretKeysManager.decryptingData(StateManagerRepository.getString("apiAccess"))
        }

        fun setFirstVersionVulnerabilities(value: Boolean) {
            StateManagerRepository.setBool("isFirstVersionVulnerabilities", value)
        }

        /**
         * Unlike the other boolean getters, no fallback is passed, so an unset flag reads as
         * whatever the repository's default is.
         */
        fun getFirstVersionVulnerabilities(): Boolean {
            return StateManagerRepository.getBool("isFirstVersionVulnerabilities")
        }

        /**
         * Overwrites the 18 encrypted string entries with a raw empty string rather than an
         * encrypted one. Flags, integers, the still-state time and all "gps." location keys keep
         * their values. A newly added encrypted key is only cleared if it is also listed here.
         */
        fun clearDataFromLocalStorage() {
            StateManagerRepository.setString("IMEI", "")
            StateManagerRepository.setString("ClientId", "")
            StateManagerRepository.setString("DeviceId", "")
            StateManagerRepository.setString("ClientSubdomain", "")
            StateManagerRepository.setString("CountryCode", "")
            StateManagerRepository.setString("Number", "")
            StateManagerRepository.setString("PhoneNumber", "")
            StateManagerRepository.setString("LinkedVehiclePlate", "")
            StateManagerRepository.setString("LinkedVehicleModel", "")
            StateManagerRepository.setString("LinkedVehicleId", "")
            StateManagerRepository.setString("LinkedVehicleColor1", "")
            StateManagerRepository.setString("apiUserName", "")
            StateManagerRepository.setString("apiUserAccess", "")
            StateManagerRepository.setString("apiRealm", "")
            StateManagerRepository.setString("apiUrl", "")
            StateManagerRepository.setString("parseLiveQueryUrl", "")
            StateManagerRepository.setString("apiAccess", "")
            StateManagerRepository.setString("Access", "")
        }

        /**
         * Plain flag with false as the fallback, so the background permission counts as not
         * accepted until it is saved.
         */
        fun savePermissionBackground(isAccepted: Boolean) {
            StateManagerRepository.setBool("acceptedPermissionBackground", isAccepted)
        }

        fun getPermissionBackground(): Boolean {
            return StateManagerRepository.getBool("acceptedPermissionBackground", false)
        }

    }

}
