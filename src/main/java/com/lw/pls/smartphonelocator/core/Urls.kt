package com.lw.pls.smartphonelocator.core

class Urls {

    companion object {
        /**
         * Parse server base address, without a trailing slash.
         */
        private val Parse: String = "https://parseapi.back4app.com";

        public fun getParse(): String {
            return this.Parse;
        }
    }
}
