// Stand-in for the Parse LiveQuery Android client's com.parse.SubscriptionHandling, not that
// library: the callbacks registered per LiveQuery event for one subscribed query.
package com.parse

import org.json.JSONObject
import java.util.EnumMap

class SubscriptionHandling<T : ParseObject> internal constructor(
        internal val query: ParseQuery<T>,
        internal val requestId: Int
) {
    private val callbacks = EnumMap<Event, MutableList<HandleEventCallback<T>>>(Event::class.java)

    enum class Event(internal val op: String) {
        CREATE("create"), DELETE("delete")
    }

    interface HandleEventCallback<T : ParseObject> {
        fun onEvent(query: ParseQuery<T>, `object`: T)
    }

    fun handleEvent(event: Event, callback: HandleEventCallback<T>): SubscriptionHandling<T> {
        synchronized(callbacks) { callbacks.getOrPut(event) { ArrayList() }.add(callback) }
        return this
    }

    /** Decodes the event's object (server JSON of the object) and hands it to the event's callbacks. */
    internal fun dispatch(event: Event, json: JSONObject) {
        val listeners = synchronized(callbacks) { callbacks[event]?.toList() } ?: return
        val fields = JSONObject(json.toString())
        val className = (fields.remove("className") as? String) ?: query.className
        fields.remove("__type")
        val parsed: T = ParseObject.fromJSON(fields, className, ParseDecoder.get())
        listeners.forEach { it.onEvent(query, parsed) }
    }
}
