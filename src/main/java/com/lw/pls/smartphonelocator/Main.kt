/*
 * Sets up process-wide services when the application starts: the security provider, the default
 * Realm configuration, a crash logger, a connectivity receiver, Parse, and activity and process
 * lifecycle observers. A foreground flag, driven by ProcessLifecycleOwner, works with the static
 * isGPSOffFeedbackVisible to decide whether to open the GPS-off screen. That check runs on each
 * process start and on each GPS_DISABLED broadcast. The static context is assigned in onCreate, so
 * companion helpers work only after it.
 */
package com.lw.pls.smartphonelocator

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Bundle
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.security.ProviderInstaller
import com.google.gson.Gson
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.NetworkChangeReceiver
import com.lw.pls.smartphonelocator.core.Urls
import com.lw.pls.smartphonelocator.persistence.log.LoggingSystemRepository
import com.lw.pls.smartphonelocator.persistence.master.StateManagerRepository
import com.lw.pls.smartphonelocator.ui.geopoints.GPSOffFeedbackActivity
import com.lw.pls.smartphonelocator.ui.geopoints.GeopointsActivity
import com.parse.Parse
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.SaveCallback

import io.realm.Realm
import io.realm.RealmConfiguration

class Main : MultiDexApplication(), Application.ActivityLifecycleCallbacks, LifecycleObserver, ProviderInstaller.ProviderInstallListener {
    companion object {
        /**
         * lateinit: reading it before onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
        /**
         * Only onMoveToForeground and onMoveToBackground write this flag; gpsCastReceiver reads it
         * so the screen opens only while the app is visible.
         */
        private var isAppInForeground = false
        /**
         * While true, neither launch path opens the GPS-off screen, so it is not stacked twice.
         */
        var isGPSOffFeedbackVisible = false
        /**
         * gpsCastReceiver is registered for this action alone, so GPS_FIX broadcasts are not
         * handled here.
         */
        const val GPS_DISABLED = "GPS_DISABLED"
        const val GPS_FIX = "GPS_FIX"

        /**
         * Passing a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last battery
         * intent without subscribing. Example: level 45 and scale 100 give 45 / 100 * 100 = 45.0.
         */
        fun getMobilePhoneBatteryPercentage(): Float {
            val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

            return level.toFloat() / scale.toFloat() * 100.0f

        }
    }

    /**
     * Keeps the handler that was installed before onCreate replaced it, so crashes still reach it
     * after being logged.
     */
    private var rootHandler: Thread.UncaughtExceptionHandler? = null

    // Opens the GPS-off screen when GPS gets disabled while the app is in the foreground
    private val gpsCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (isAppInForeground && !isGPSOffFeedbackVisible)
                when (intent?.action) {
                    GPS_DISABLED -> {
                        val installation = ParseInstallation.getCurrentInstallation()

                        // The screen opens only when an IMEI and a client id are stored and the
                        // Parse installation's "active" flag is set, the same test that
                        // onMoveToForeground uses.
                        if (AppStateManager.getImei().isNotEmpty() && AppStateManager.getClientId().isNotEmpty() && installation.getBoolean("active")) {
                            // The broadcast only triggers the check; the real GPS provider state
                            // decides.
                            if (!isGPSProviderActive()) {
                                goToGPSOffFeedback()
                            }
                        }
                    }
                }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before context is assigned, so the listener uses this@Main rather than the
        // companion context.
        upgradeSecurityProvider()

        context = applicationContext
        rootHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Realm.init must come before setDefaultConfiguration. The default configuration includes
        // only StateManagerModule.
        Realm.init(applicationContext)
        ProviderInstaller.installIfNeededAsync(this, this)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder()
                .modules(StateManagerRepository.StateManagerModule())
                .build())

        // Logs the throwable as JSON, then hands it to the earlier handler, so normal crash
        // handling still happens.
        Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
            override fun uncaughtException(t: Thread, e: Throwable) {
                LoggingSystemRepository.log("exception", Gson().toJson(e))
                rootHandler!!.uncaughtException(t, e)
            }
        })

        val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (am != null) {
            // Finds the process whose name equals the package name and gives its pid to
            // NetworkChangeReceiver. The receiver is registered only when ActivityManager is
            // available.
            am.runningAppProcesses.forEach {
                if ("com.lw.pls.smartphonelocator" == it.processName) {
                    NetworkChangeReceiver.setPID(it.pid)
                }
            }

            registerReceiver(NetworkChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }

        setupLifecycleListener()
        // Parse is initialised before gpsCastReceiver is registered, because that receiver reads
        // ParseInstallation.
        setUpParse()
        registerActivityLifecycleCallbacks(this)

        val intentFilter = IntentFilter()
        intentFilter.addAction(GPS_DISABLED)

        registerReceiver(gpsCastReceiver, intentFilter)
    }

    private fun upgradeSecurityProvider() {
        ProviderInstaller.installIfNeededAsync(this, object : ProviderInstaller.ProviderInstallListener {
            override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
                GooglePlayServicesUtil.showErrorNotification(errorCode, this@Main)
            }

            override fun onProviderInstalled() {

            }
        })
    }

    private fun setUpParse() {
        // The local datastore must be enabled before Parse.initialize. A failed installation save
        // is only logged.
        Parse.enableLocalDatastore(applicationContext)
        Parse.initialize(Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(Urls.getParse())
                .build())

        ParseInstallation.getCurrentInstallation().saveInBackground(object : SaveCallback {
            override fun done(e: ParseException?) {
                if (e != null) {
                    LoggingSystemRepository.log("exception", e.message!!)
                }
            }
        })
    }

    private fun setupLifecycleListener() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The log dumps run only when GeopointsActivity is created and Parse logging is on.
        if (activity is GeopointsActivity && AppStateManager.isParseLoggingEnabled()) {
            LoggingSystemRepository.dump(0)
            LoggingSystemRepository.dump(1)
        }
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * Runs before onCreate, so MultiDex is installed before any secondary-dex class is loaded.
     */
    override fun attachBaseContext(base: Context) {
        MultiDex.install(base)
        super.attachBaseContext(base)
    }

    override fun onTerminate() {
        super.onTerminate()
        // Removes the GPS receiver that onCreate registered.
        unregisterReceiver(gpsCastReceiver)
    }

    private fun isGPSProviderActive(): Boolean {
        val systemService = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        return systemService.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun goToGPSOffFeedback() {
        val gpsOffFeedbackIntent = Intent(this, GPSOffFeedbackActivity::class.java)
        // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK removes
        // the existing task, so the feedback screen stands alone.
        gpsOffFeedbackIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(gpsOffFeedbackIntent)
    }

    /**
     * The process ON_START event fires when the first activity of the app becomes visible.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        isAppInForeground = true

        val installation = ParseInstallation.getCurrentInstallation()

        // The same test as the receiver's GPS_DISABLED path, so the screen also appears when the
        // app returns to the foreground with GPS already off.
        if (!isGPSProviderActive() && !isGPSOffFeedbackVisible && AppStateManager.getImei().isNotEmpty() && AppStateManager.getClientId().isNotEmpty() && installation.getBoolean("active")) {
            goToGPSOffFeedback()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        isAppInForeground = false
    }

    /**
     * Result of the installIfNeededAsync call in onCreate: a user-resolvable error shows one
     * toast, and any other error shows the no-installer toast.
     */
    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        val availability = GoogleApiAvailability.getInstance();
        if (availability.isUserResolvableError(errorCode)) {
            Toast.makeText(context, context.getString(R.string.message_provider_no_update),
                    Toast.LENGTH_SHORT).show()
        } else {
            onProviderInstallerNotAvailable()
        }
    }

    private fun onProviderInstallerNotAvailable() {
        Toast.makeText(context, context.getString(R.string.message_provider_no_installer), Toast.LENGTH_SHORT).show()
    }

    override fun onProviderInstalled() {
    }
}
