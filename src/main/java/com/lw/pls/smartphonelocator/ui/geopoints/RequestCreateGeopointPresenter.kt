/*
 * Turns a geopoint creation request into a queue message: the payload is serialized to JSON with
 * Gson, tagged with the RequestCreationGeopoint type value, and handed to QueuingSystemRepository
 * rather than sent directly.
 */
package com.lw.pls.smartphonelocator.ui.geopoints

import com.google.gson.Gson
import com.lw.pls.smartphonelocator.core.MessageTypeEnum
import com.lw.pls.smartphonelocator.persistence.queue.QueueMessage
import com.lw.pls.smartphonelocator.persistence.queue.QueuingSystemRepository
import com.lw.pls.smartphonelocator.services.devices.GeopointCreationRequestMessagePayload

class RequestCreateGeopointPresenter(var view: View?) {

    fun enqueueRequestCreateGeopoint(payload: GeopointCreationRequestMessagePayload)
    {
        val message = QueueMessage()
        val gson = Gson()
        val json = gson.toJson(payload)
        message.jsonString = json
        val messageType = MessageTypeEnum.RequestCreationGeopoint.value
        message.messageType = messageType
        QueuingSystemRepository.enqueue(message)
    }

    interface View {
        fun buildGeopointRequest()
    }

    /**
     * Only clears the view; enqueueing never touches the view, so it still works after destroy.
     */
    fun destroy() {
        view = null
    }
}
