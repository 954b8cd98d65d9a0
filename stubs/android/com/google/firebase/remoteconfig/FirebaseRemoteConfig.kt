// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig and its settings, not the
// Firebase SDK. The "server" is a JSON object of strings in stubs/remote-config.json (relative to
// the working directory; the system property remoteconfig.file overrides the path). Every fetch
// reads that file, so no fetched-value cache is kept and minimumFetchIntervalInSeconds is not used.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File
import java.io.IOException

class FirebaseRemoteConfig private constructor() {
    @Volatile
    private var active: Map<String, String> = emptyMap()

    @Suppress("UNUSED_PARAMETER")
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /** Reads the values file and activates it: a successful task, or a failed one if unreadable. */
    fun fetchAndActivate(): Task<Boolean> {
        val path = System.getProperty("remoteconfig.file") ?: "stubs/remote-config.json"
        return try {
            val json = JSONObject(File(path).readText())
            val values = LinkedHashMap<String, String>()
            json.keys().forEach { key -> values[key] = json.optString(key) }
            active = values
            Tasks.forResult(true)
        } catch (e: Exception) {
            Tasks.forException(IOException("Remote Config values could not be read from $path", e))
        }
    }

    /** The active value, or "" when the key has none. */
    fun getString(key: String): String = active[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60L

        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings()
    }
}
