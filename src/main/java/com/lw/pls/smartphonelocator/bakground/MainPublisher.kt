/*
 * Sends a persistent message queue to the server one message at a time, from a foreground service.
 * A runnable posted on a Handler polls every 500 ms: processMessage peeks at the head of the
 * queue, decodes its JSON by message type and starts the matching BroadcastServices call. Only a
 * 200 response calls QueuingSystemRepository.receive(); every callback ends in resumeConsumer,
 * which clears the sending flag and schedules the next poll. Separately, a Parse live query on
 * this device's LoggingActivation objects turns remote logging on when one is created and off when
 * one is deleted.
 */
package com.lw.pls.smartphonelocator.bakground

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import com.google.gson.Gson
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.MessageTypeEnum
import com.lw.pls.smartphonelocator.persistence.log.LoggingSystemRepository
import com.lw.pls.smartphonelocator.persistence.queue.QueuingSystemRepository
import com.lw.pls.smartphonelocator.services.devices.BroadcastServices
import com.lw.pls.smartphonelocator.services.devices.CheckinDataPayload
import com.lw.pls.smartphonelocator.services.devices.GeopointCreationRequestMessagePayload
import com.lw.pls.smartphonelocator.services.devices.GpsDataPayload
import com.parse.ParseLiveQueryClient
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.SubscriptionHandling
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.URI

class MainPublisher : Service() {

    /**
     * Bound clients get this service instance through the binder.
     */
    private val binder = GpsLocationsPublisherBinder()
    /**
     * Both handler and runnable are set in onCreate before onStartCommand or any poll uses them.
     */
    private var handler: Handler? = null
    private var runnable: Runnable? = null
    // True from a send until its callback resumes polling.
    private var sending = false

    private var client: ParseLiveQueryClient? = null
    private var loggingSupportLiveSubscription: SubscriptionHandling<ParseObject>? = null

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        LoggingSystemRepository.log("info", "Queuing System Monitor Created")

        // The same runnable object must be posted and removed, since removeCallbacks matches it by
        // identity.
        runnable = object : Runnable {
            override fun run() {
                processMessage()
            }
        }
        // A Handler with no arguments uses the Looper of the current thread, here the main thread,
        // so every poll runs there.
        handler = Handler()

        // The client is built from the live-query URL held in AppStateManager and is disconnected
        // in onDestroy.
        client = ParseLiveQueryClient.Factory.getClient(URI(AppStateManager.getParseLiveQueryUrl()))

        // The query matches only objects whose imei equals this device's, so only entries for this
        // device toggle logging.
        val query = ParseQuery.getQuery<ParseObject>("LoggingActivation")
        query.whereEqualTo("imei", AppStateManager.getImei())

        loggingSupportLiveSubscription = client!!.subscribe(query)
        loggingSupportLiveSubscription!!.handleEvent(SubscriptionHandling.Event.CREATE, object : SubscriptionHandling.HandleEventCallback<ParseObject> {
            override fun onEvent(query: ParseQuery<ParseObject>, `object`: ParseObject) {
                AppStateManager.enableParseLogging()
            }
        })

        loggingSupportLiveSubscription!!.handleEvent(SubscriptionHandling.Event.DELETE, object : SubscriptionHandling.HandleEventCallback<ParseObject> {
            override fun onEvent(query: ParseQuery<ParseObject>, `object`: ParseObject) {
                AppStateManager.disableParseLogging()
            }
        })

        //Bring the service to foreground
        val notification_id = ForegroundServicesNotification.notificationId
        // This service runs in the foreground with the shared notification id, the same one
        // MovementDetector uses.
        startForeground(notification_id, ForegroundServicesNotification.getNotification(applicationContext))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // While a request is in flight its callback will post the next poll, so a second poll is
        // not started.
        if (!sending) resumeConsumer()
        LoggingSystemRepository.log("info", "Queuing System Monitor Started")
        // START_STICKY lets the system recreate the service after it is killed. onStartCommand
        // then runs again, possibly with a null intent, and restarts polling unless a send is in
        // flight.
        return Service.START_STICKY
    }

    private fun processMessage() {
        // Drops every other pending post of this runnable so that at most one poll waits at a
        // time. Each onStartCommand with no send in flight posts one more.
        handler!!.removeCallbacks(runnable)

        // An empty queue just reschedules, so polling goes on every 500 ms while the service
        // lives.
        if (QueuingSystemRepository.isEmpty()) {
            resumeConsumer()
            return
        }

        val message = QueuingSystemRepository.peek()

        if (message == null) {
            resumeConsumer()
            return
        }

        val imei = AppStateManager.getImei()
        // sending is set before the request starts, so a start command that arrives during the
        // call does not post another poll.
        sending = true

        // messageType is compared with MessageTypeEnum values. Checkin JSON wraps a geofence id
        // together with a GPS payload; every other type except RequestCreationGeopoint decodes as
        // a plain GpsDataPayload.
        when (message.messageType) {
            MessageTypeEnum.Gps.value -> {
                val gpsDataPayload = Gson().fromJson(message.jsonString, GpsDataPayload::class.java)
                sendGpsMessage(imei, gpsDataPayload)
            }
            MessageTypeEnum.Sos.value -> {
                val gpsDataPayload = Gson().fromJson(message.jsonString, GpsDataPayload::class.java)
                sendSosMessage(imei, gpsDataPayload)
            }
            MessageTypeEnum.Checkin.value -> {
                val checkinDataPayload = Gson().fromJson(message.jsonString, CheckinDataPayload::class.java)
                sendCheckinMessage(imei, checkinDataPayload.geofenceId, checkinDataPayload.gpsDataPayload)
            }
            MessageTypeEnum.IgnitionOn.value -> {
                val gpsDataPayload = Gson().fromJson(message.jsonString, GpsDataPayload::class.java)
                sendIgnitionOnMessage(imei, gpsDataPayload)
            }
            MessageTypeEnum.IgnitionOff.value -> {
                val gpsDataPayload = Gson().fromJson(message.jsonString, GpsDataPayload::class.java)
                sendIgnitionOffMessage(imei, gpsDataPayload)
            }
            MessageTypeEnum.HarshAcceleration.value -> {
                val gpsDataPayload = Gson().fromJson(message.jsonString, GpsDataPayload::class.java)
                sendHarshAccelerationMessage(imei, gpsDataPayload)
            }
            MessageTypeEnum.HarshBraking.value -> {
                val gpsDataPayload = Gson().fromJson(message.jsonString, GpsDataPayload::class.java)
                sendHarshBrakingMessage(imei, gpsDataPayload)
            }
            MessageTypeEnum.RequestCreationGeopoint.value -> {
                val payload = Gson().fromJson(message.jsonString, GeopointCreationRequestMessagePayload::class.java)
                sendRequestCreateGeopoint(imei, payload)
            }
            else -> sending = false
        }
    }

    /**
     * Each send method builds a service from BroadcastServices.Factory and uses the same callback
     * pattern: only status 200 removes the message through receive(), and every path resumes
     * polling.
     */
    private fun sendSosMessage(imei: String, gpsDataPayload: GpsDataPayload) {
        BroadcastServices.Factory.create().sendSosMessage(imei, gpsDataPayload).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                // A null response counts the same as a status other than 200. For example, a 204
                // does not call receive(), but polling still resumes after 500 ms.
                if (response != null && response.code() == 200)
                    QueuingSystemRepository.receive()
                resumeConsumer()
            }

            // A network failure leaves the queue untouched and retries on the next poll, with no
            // backoff.
            override fun onFailure(call: Call<Void>, t: Throwable) {
                resumeConsumer()
            }
        })
    }

    /**
     * The geofence id is sent as its own argument, next to the GPS payload taken from the check-in
     * message.
     */
    private fun sendCheckinMessage(imei: String, geofenceId: String, gpsDataPayload: GpsDataPayload) {
        BroadcastServices.Factory.create().sendCheckInMessage(imei, geofenceId, gpsDataPayload).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                if (response != null && response.code() == 200)
                    QueuingSystemRepository.receive()
                resumeConsumer()
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                resumeConsumer()
            }
        })
    }

    /**
     * This is the path for routine GPS fixes and follows the same 200-only removal rule.
     */
    private fun sendGpsMessage(imei: String, gpsDataPayload: GpsDataPayload) {
        BroadcastServices.Factory.create().sendGpsMessage(imei, gpsDataPayload).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                if (response != null && response.code() == 200)
                    QueuingSystemRepository.receive()

                resumeConsumer()
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                resumeConsumer()
            }
        })
    }


    /**
     * The whole decoded request payload is forwarded without changes.
     */
    private fun sendRequestCreateGeopoint(imei: String, payload: GeopointCreationRequestMessagePayload) {
        BroadcastServices.Factory.create().sendRequestCreateGeopoint(imei, payload).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                if (response != null && response.code() == 200)
                    QueuingSystemRepository.receive()

                resumeConsumer()
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                resumeConsumer()
            }
        })
    }

    /**
     * Ignition-on messages follow the same 200-only removal rule.
     */
    private fun sendIgnitionOnMessage(imei: String, gpsDataPayload: GpsDataPayload) {
        BroadcastServices.Factory.create().sendIgnitionOnMessage(imei, gpsDataPayload).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                if (response != null && response.code() == 200)
                    QueuingSystemRepository.receive()

                resumeConsumer()
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                resumeConsumer()
            }
        })
    }

    /**
     * Ignition-off messages follow the same 200-only removal rule.
     */
    private fun sendIgnitionOffMessage(imei: String, gpsDataPayload: GpsDataPayload) {
        BroadcastServices.Factory.create().sendIgnitionOffMessage(imei, gpsDataPayload).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                if (response != null && response.code() == 200)
                    QueuingSystemRepository.receive()

                resumeConsumer()
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                resumeConsumer()
            }
        })

    }

    /**
     * Harsh-acceleration messages follow the same 200-only removal rule.
     */
    private fun sendHarshAccelerationMessage(imei: String, gpsDataPayload: GpsDataPayload) {
        BroadcastServices.Factory.create().sendHarshAccelerationMessage(imei, gpsDataPayload).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                if (response != null && response.code() == 200)
                    QueuingSystemRepository.receive()

                resumeConsumer()
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                resumeConsumer()
            }
        })
    }

    /**
     * Harsh-braking messages follow the same 200-only removal rule.
     */
    private fun sendHarshBrakingMessage(imei: String, gpsDataPayload: GpsDataPayload) {
        BroadcastServices.Factory.create().sendHarshBrakingMessage(imei, gpsDataPayload).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                if (response != null && response.code() == 200)
                    QueuingSystemRepository.receive()

                resumeConsumer()
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                resumeConsumer()
            }
        })
    }

    /**
     * All send callbacks and the empty-queue paths end here. Clearing the flag and posting after
     * 500 ms sets the pace of the poll loop.
     */
    private fun resumeConsumer() {
        sending = false
        handler!!.postDelayed(runnable, 500)
    }


    /**
     * This only logs; the service itself keeps running.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        LoggingSystemRepository.log("info", "Queuing System Monitor Task Removed")
    }

    override fun onDestroy() {
        super.onDestroy()

        // The client was created in onCreate, so the non-null assertion holds after a normal
        // create.
        client!!.disconnect()

        LoggingSystemRepository.log("info", "Queuing System Monitor Destroyed")
        // A pending poll is removed so that processMessage does not run again from the queue after
        // the service is destroyed.
        handler!!.removeCallbacks(runnable)
    }


    /**
     * Callers in the same process cast the IBinder to this class to reach the service.
     */
    inner class GpsLocationsPublisherBinder : Binder() {
        val service: MainPublisher
            get() = this@MainPublisher
    }
}
