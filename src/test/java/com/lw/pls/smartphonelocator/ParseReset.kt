package com.lw.pls.smartphonelocator

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Parse keeps its setup in statics, and each test's Main sets it up again: before every test's
 * application, reset them as Parse.destroy() does, less its eventually-queue stop.
 */
class ParseReset : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        fun call(cls: String, method: String, target: Any? = null) =
                Class.forName(cls).getDeclaredMethod(method).apply { isAccessible = true }.invoke(target)
        call("com.parse.ParseCorePlugins", "reset", call("com.parse.ParseCorePlugins", "getInstance"))
        call("com.parse.ParsePlugins", "reset")
    }
}
