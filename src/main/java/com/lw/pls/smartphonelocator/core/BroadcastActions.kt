/*
 * Provides the broadcast action strings used by the app, each formed as the prefix
 * "com.lw.pls.smartphonelocator." plus a suffix and exposed through a getter on the companion
 * object. The companion's property initializers and its init block run in textual order when the
 * companion is first used. By the time any getter can be called, every field, including the
 * lateinit ones, therefore holds its final string.
 */
package com.lw.pls.smartphonelocator.core

class BroadcastActions {
    companion object {
        /**
         * Must be assigned first in init, since every other name is built by appending to it.
         * Reading a lateinit field before assignment throws UninitializedPropertyAccessException.
         */
        private lateinit var _base : String
        fun getBase(): String {
            return _base
        }

        private lateinit var _IMEI : String
        fun getIMEI(): String {
            return _IMEI
        }

        private lateinit var _GPS_EVENT_STARTED : String
        fun getGPS_EVENT_STARTED(): String {
            return _GPS_EVENT_STARTED
        }

        private lateinit var _GPS_EVENT_FIRST_FIX : String
        fun getGPS_EVENT_FIRST_FIX(): String {
            return _GPS_EVENT_FIRST_FIX
        }

        private lateinit var _GPS_EVENT_SATELLITE_STATUS : String
        fun getGPS_EVENT_SATELLITE_STATUS(): String {
            return _GPS_EVENT_SATELLITE_STATUS
        }

        private lateinit var _GPS_EVENT_STOPPED : String
        fun getGPS_EVENT_STOPPED(): String {
            return _GPS_EVENT_STOPPED
        }

        /**
         * This literal is overwritten in init with _base + "ACCURACY". Because init runs later,
         * editing only the literal changes nothing.
         */
        private var _ACCURACY : String = "com.lw.pls.smartphonelocator.ACCURACY"
        fun getACCURACY(): String {
            return _ACCURACY
        }

        private var _ENQUEUE_MESSAGE : String = "com.lw.pls.smartphonelocator.ENQUEUE_MESSAGE"
        fun getENQUEUE_MESSAGE(): String {
            return _ENQUEUE_MESSAGE
        }

        private var _CURRENT_ACTIVITY : String = "com.lw.pls.smartphonelocator.CURRENT_ACTIVITY"
        fun getCURRENT_ACTIVITY(): String {
            return _CURRENT_ACTIVITY
        }

        private var _STILL_TIME : String = "com.lw.pls.smartphonelocator.STILL_TIME"
        fun getSTILL_TIME(): String {
            return _STILL_TIME
        }

        private var _POST_MESSAGE : String = "com.lw.pls.smartphonelocator.POST_MESSAGE"
        fun getPOST_MESSAGE(): String {
            return _POST_MESSAGE
        }

        private var _BUFFER_FULL : String = "com.lw.pls.smartphonelocator.BUFFER_FULL"
        fun getBUFFER_FULL(): String {
            return _BUFFER_FULL
        }

        private var _GPS_BUFFER_MESSAGE : String = "com.lw.pls.smartphonelocator.GPS_BUFFER_MESSAGE"
        fun getGPS_BUFFER_MESSAGE(): String {
            return _GPS_BUFFER_MESSAGE
        }

        /**
         * For example, _IMEI becomes "com.lw.pls.smartphonelocator." + "IMEI", giving
         * "com.lw.pls.smartphonelocator.IMEI".
         */
        init {
            this._base = "com.lw.pls.smartphonelocator."
            this._IMEI = this._base + "IMEI"
            this._GPS_EVENT_STARTED = this._base + "GPS_EVENT_STARTED"
            this._GPS_EVENT_FIRST_FIX = this._base + "GPS_EVENT_FIRST_FIX"
            this._GPS_EVENT_SATELLITE_STATUS = this._base + "GPS_EVENT_SATELLITE_STATUS"
            this._GPS_EVENT_STOPPED = this._base + "GPS_EVENT_STOPPED"
            this._ACCURACY = this._base + "ACCURACY"
            this._ENQUEUE_MESSAGE = this._base + "ENQUEUE_MESSAGE"
            this._CURRENT_ACTIVITY = this._base + "CURRENT_ACTIVITY"
            this._STILL_TIME = this._base + "STILL_TIME"
            this._POST_MESSAGE = this._base + "POST_MESSAGE"
            this._BUFFER_FULL = this._base + "BUFFER_FULL"
            this._GPS_BUFFER_MESSAGE = this._base + "GPS_BUFFER_MESSAGE"
        }
    }
}
