/*
 * Turns a check-in on a geopoint into a queued message: the last known location is stamped with
 * the current time, paired with the geopoint id in a CheckinDataPayload, serialized to JSON with
 * Gson and enqueued with the check-in message type.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import com.google.gson.Gson
import com.lw.pls.smartphonelocator.core.AppStateManager
import com.lw.pls.smartphonelocator.core.MessageTypeEnum
import com.lw.pls.smartphonelocator.persistence.queue.QueueMessage
import com.lw.pls.smartphonelocator.persistence.queue.QueuingSystemRepository
import com.lw.pls.smartphonelocator.services.clients.GeopointResponse
import com.lw.pls.smartphonelocator.services.devices.CheckinDataPayload

class GeopointDetailPresenter(var view: View?) {

    interface View


    fun enqueueMessage(geofence: GeopointResponse) {
        val lastKnownLocation = AppStateManager.getLastKnownLocation()
        // Milliseconds are divided down to whole epoch seconds, so 1700000000123 ms becomes
        // 1700000000.
        lastKnownLocation.generatedTimeAsEpoch = System.currentTimeMillis() / 1000L

        val queueMessage = QueueMessage()
        queueMessage.jsonString = Gson().toJson(CheckinDataPayload(geofence.id!!, lastKnownLocation))
        queueMessage.messageType = MessageTypeEnum.Checkin.value

        // Encolar el mensaje
        QueuingSystemRepository.enqueue(queueMessage)
    }

}
