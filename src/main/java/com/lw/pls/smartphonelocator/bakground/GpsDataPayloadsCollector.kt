package com.lw.pls.smartphonelocator.bakground

import android.Manifest
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.DetectedActivity
import com.google.gson.Gson
import com.lw.pls.smartphonelocator.Main
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.MessageTypeEnum
import com.lw.pls.smartphonelocator.core.Settings
import com.lw.pls.smartphonelocator.logic.CurvingEvaluator
import com.lw.pls.smartphonelocator.logic.HarshEvaluator
import com.lw.pls.smartphonelocator.persistence.log.LoggingSystemRepository
import com.lw.pls.smartphonelocator.persistence.queue.QueueMessage
import com.lw.pls.smartphonelocator.persistence.queue.QueuingSystemRepository
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import com.lw.pls.smartphonelocator.watchdog.WatchDogBroadcast

/**
 * Foreground service that turns GPS fixes into payloads. Every fix is stored as the last known
 * location and added to the sample; every transmission interval the sample is evaluated into
 * queued GPS and harsh-driving messages and then cleared. It also keeps the virtual ignition from
 * the detected activity.
 */
class GpsDataPayloadsCollector : Service() {

    companion object {
        // Still for 5 minutes (in seconds, the unit of LastStillStateEnteringTime) turns the
        // ignition off.
        private const val IGNITION_OFF_STILL_SECONDS = 5 * 60L
    }

    private val sample = arrayListOf<GpsDataPayload>()
    private var handler: Handler? = null
    private var runnable: Runnable? = null
    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            collect(location)
        }

        override fun onProviderDisabled(provider: String) {
            WatchDogBroadcast().send(Main.GPS_DISABLED)
        }

        // Abstract before API 29, so both are implemented.
        override fun onProviderEnabled(provider: String) {}

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    // Sent by DetectedActivitiesIntentService each time the detected activity type changes.
    private val detectedActivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            evaluateIgnition(intent.getIntExtra("type", DetectedActivity.UNKNOWN))
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        LoggingSystemRepository.log("info", "GPS Data Payloads Collector Created")

        runnable = Runnable { evaluateSample() }
        handler = Handler(Looper.getMainLooper())
        handler!!.postDelayed(runnable!!, Settings.getGpsUnitTxInterval())

        registerReceiver(detectedActivityReceiver, IntentFilter("com.lw.pls.smartphonelocator.LAST_DETECTED_ACTIVITY"))

        //Bring the service to foreground
        startForeground(ForegroundServicesNotification.notificationId, ForegroundServicesNotification.getNotification(applicationContext))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Requested on every start, so a start after the permission is granted begins the updates.
        // Requesting again with the same listener replaces the earlier request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener, Looper.getMainLooper())
        }
        return Service.START_STICKY
    }

    private fun collect(location: Location) {
        // Times in seconds, as everywhere else in the app.
        val payload = GpsDataPayload(
                generatedTimeAsEpoch = location.time / 1000,
                messageTimeAsEpoch = System.currentTimeMillis() / 1000,
                lat = location.latitude,
                lng = location.longitude,
                speed = location.speed,
                accuracy = location.accuracy,
                accuracyTag = accuracyTag(location.accuracy),
                altitude = location.altitude,
                batteryPercentage = Main.getMobilePhoneBatteryPercentage(),
                hasBearing = location.hasBearing(),
                bearing = location.bearing,
                provider = location.provider,
                detectedActivity = AppStateManager.getLastDetectedActivityType())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            payload.bearingAccuracyDegrees = location.bearingAccuracyDegrees
            payload.speedAccuracyMetersPerSecond = location.speedAccuracyMetersPerSecond
            payload.verticalAccuracyMeters = location.verticalAccuracyMeters
        }

        AppStateManager.saveLastKnownLocation(payload)
        sample.add(payload)
        WatchDogBroadcast().send(Main.GPS_FIX, payload)
    }

    // Horizontal accuracy radius in metres: up to 10 is "high", up to 50 "medium", beyond "low".
    private fun accuracyTag(accuracy: Float): String {
        return when {
            accuracy <= 10.0f -> "high"
            accuracy <= 50.0f -> "medium"
            else -> "low"
        }
    }

    private fun evaluateSample() {
        if (sample.isNotEmpty()) {
            // Straight driving gives the newest point; a curve gives its simplified points.
            val (wasCurving, points) = CurvingEvaluator().evaluate(sample)
            points.forEach {
                it.wasCurving = wasCurving
                enqueue(MessageTypeEnum.Gps, it)
            }

            val harshEvaluator = HarshEvaluator()
            val (harshAcceleration, accelerationPoint) = harshEvaluator.evaluateAcceleration(sample)
            if (harshAcceleration) enqueue(MessageTypeEnum.HarshAcceleration, accelerationPoint!!)

            val (harshBraking, brakingPoint) = harshEvaluator.evaluateBraking(sample)
            if (harshBraking) enqueue(MessageTypeEnum.HarshBraking, brakingPoint!!)

            sample.clear()
        }

        // The activity broadcast comes only on a change, when the still time has just started, so
        // the 5 minutes still are checked here on every interval.
        evaluateIgnition(AppStateManager.getLastDetectedActivityType())

        handler!!.postDelayed(runnable!!, Settings.getGpsUnitTxInterval())
    }

    private fun evaluateIgnition(activityType: Int) {
        val ignitionOn = AppStateManager.isVehicleVirtualIgnitionOn()

        if (activityType == DetectedActivity.IN_VEHICLE && !ignitionOn) {
            enqueue(MessageTypeEnum.IgnitionOn, currentLocation())
            AppStateManager.updateVehicleVirtualIgnitionOn(true)
        } else if (ignitionOn && activityType == DetectedActivity.STILL &&
                AppStateManager.getStillStateElapsedTime(System.currentTimeMillis() / 1000) >= IGNITION_OFF_STILL_SECONDS) {
            enqueue(MessageTypeEnum.IgnitionOff, currentLocation())
            AppStateManager.updateVehicleVirtualIgnitionOn(false)
        }
    }

    // The last known location stamped with the current time, as the check-in and SOS messages are.
    private fun currentLocation(): GpsDataPayload {
        val location = AppStateManager.getLastKnownLocation()
        location.generatedTimeAsEpoch = System.currentTimeMillis() / 1000
        return location
    }

    private fun enqueue(type: MessageTypeEnum, payload: GpsDataPayload) {
        val message = QueueMessage()
        message.jsonString = Gson().toJson(payload)
        message.messageType = type.value
        QueuingSystemRepository.enqueue(message)
    }

    override fun onDestroy() {
        super.onDestroy()

        handler!!.removeCallbacks(runnable!!)
        unregisterReceiver(detectedActivityReceiver)
        locationManager.removeUpdates(locationListener)

        LoggingSystemRepository.log("info", "GPS Data Payloads Collector Destroyed")
    }
}
