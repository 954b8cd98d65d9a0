/*
 * Holds process-wide values in a companion object, read through getters. Only the resend time has
 * a setter, and changes to it are held in memory only.
 */
package com.lw.pls.smartphonelocator.core

class Settings {

    companion object {
        private var serviceRequestSecondsTimeout: Long = 10

        private var maximumQueueLength: Int = 4000

        private var clientIdErrorCode:Int = 409;

        /**
         * 1 * 60 * 1000 = 60000, i.e. one minute if read as milliseconds.
         */
        private var gpsUnitTxInterval: Long = 1 * 60 * 1000

        private var resendCodeTimeMilliseconds:Long = 1 * 60 * 1000;

        public fun getClientIdErrorCode():Int {
            return clientIdErrorCode;
        }

        public fun getGpsUnitTxInterval():Long {
            return gpsUnitTxInterval;
        }

        public fun getMaximumQueueLength():Int {
            return maximumQueueLength;
        }

        public fun getServiceRequestSecondsTimeout():Long {
            return serviceRequestSecondsTimeout;
        }

        /**
         * The new value applies to every later getResendCodeTimeMilliseconds call in the process.
         */
        public fun setResendCodeTimeMilliseconds(milliseconds: Long) {
            this.resendCodeTimeMilliseconds = milliseconds;
        }

        public fun getResendCodeTimeMilliseconds():Long {
            return resendCodeTimeMilliseconds
        }
    }
}
