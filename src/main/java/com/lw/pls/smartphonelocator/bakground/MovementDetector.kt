/*
 * Keeps activity recognition running in a foreground service, so that
 * DetectedActivitiesIntentService gets results. onCreate builds a GoogleApiClient for the
 * ActivityRecognition API and a PendingIntent that targets that intent service. Each
 * onStartCommand connects the client and asks for updates every 5000 ms through that
 * PendingIntent, and onDestroy disconnects and removes the updates with the same PendingIntent.
 * The client callbacks only log, except a suspension, which reconnects.
 */
package com.lw.pls.smartphonelocator.bakground

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.ActivityRecognition
import com.lw.pls.smartphonelocator.persistence.log.LoggingSystemRepository

//This service is responsible to monitor the mobile activity state
class MovementDetector : Service(),
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private val binder = MovementDetectorBinder()
    /**
     * The client is built in onCreate and connected in onStartCommand, so both methods rely on
     * that order.
     */
    private var googleApiClient: GoogleApiClient? = null
    private var pendingIntent: PendingIntent? = null

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        LoggingSystemRepository.log("googleApiClient", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.errorCode)
    }

    override fun onConnectionSuspended(cause: Int) {
        LoggingSystemRepository.log("googleApiClient", "onConnectionSuspended " + cause.toString())
        // After a suspension the client connects again at once, with no retry limit.
        googleApiClient!!.connect()
    }

    override fun onConnected(bundle: Bundle?) {
        LoggingSystemRepository.log("googleApiClient", "Connected to google api client")
    }



    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        googleApiClient = GoogleApiClient.Builder(applicationContext)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()

        // The PendingIntent must exist before onStartCommand passes it to requestActivityUpdates.
        initPullMode()

        //Bring the service to foreground
        val notification_id = ForegroundServicesNotification.notificationId
        // This uses the same notification id as MainPublisher, so both services share one
        // foreground notification slot.
        startForeground(notification_id, ForegroundServicesNotification.getNotification(applicationContext))
    }


    private fun initPullMode() {

        // Request code 101 with the same Intent gives back a matching PendingIntent, and
        // FLAG_UPDATE_CURRENT reuses it while refreshing its extras, so the removal in onDestroy
        // targets this registration.
        pendingIntent = PendingIntent.getService(applicationContext,
                101,
                Intent(applicationContext, DetectedActivitiesIntentService::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        googleApiClient!!.connect()

        // Each start command registers again with the same PendingIntent and a 5000 ms interval,
        // instead of adding a second stream of updates.
        ActivityRecognition.getClient(applicationContext).requestActivityUpdates(5000L, pendingIntent)


        return Service.START_STICKY
    }


    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        super.onDestroy()

        googleApiClient!!.disconnect()
        // Updates are removed only if a PendingIntent was created, using the same object that was
        // registered.
        pendingIntent?.let { ActivityRecognition.getClient(applicationContext).removeActivityUpdates(pendingIntent) }

    }

    /**
     * Callers in the same process cast the IBinder to this class to reach the service.
     */
    inner class MovementDetectorBinder : Binder() {
        val service: MovementDetector
            get() = this@MovementDetector
    }
}
