package com.lw.pls.smartphonelocator.core

class Urls {

    companion object {
        /**
         * Parse server base address, without a trailing slash. The system property "parse.server"
         * points it at another server.
         */
        private val Parse: String = "https://parseapi.back4app.com";

        public fun getParse(): String {
            return System.getProperty("parse.server") ?: this.Parse;
        }
    }
}
