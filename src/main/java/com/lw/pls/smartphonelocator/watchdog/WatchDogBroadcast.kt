/*
 * Sends broadcasts that carry an action and, in two of the three overloads, a "value" extra, which
 * is either a plain string or a GpsDataPayload turned into JSON by Gson. Each call builds a fresh
 * Intent, limits it to this app's package and reads Main.context.
 */
package com.lw.pls.smartphonelocator.watchdog

import android.content.Intent
import com.google.gson.Gson
import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload

class WatchDogBroadcast {

    fun send(action: String, value: String) {
        val intent = Intent()
        intent.action = action
        intent.setPackage(Main.context.packageName)
        intent.putExtra("value", value)
        Main.context.sendBroadcast(intent)
    }

    fun send(action: String, value: GpsDataPayload) {
        val gson = Gson()
        val intent = Intent()
        intent.action = action
        intent.setPackage(Main.context.packageName)
        // The payload goes out as a JSON string under the same "value" key as the string overload.
        intent.putExtra("value", gson.toJson(value))
        Main.context.sendBroadcast(intent)
    }

    fun send(action: String) {
        val intent = Intent()
        intent.action = action
        intent.setPackage(Main.context.packageName)
        Main.context.sendBroadcast(intent)
    }
}
