// Stand-in for the Parse LiveQuery Android client (com.parse.ParseLiveQueryClient), not that
// library: written from the LiveQuery protocol. It opens an OkHttp WebSocket to the given URI,
// sends {"op":"connect"} with the application id and client key Parse was initialised with, then,
// once "connected" arrives, one {"op":"subscribe"} per subscription (the query's className and
// where). Each create/enter/update/leave/delete event becomes a ParseObject handed to the
// subscription's callbacks on the socket's reader thread. No reconnection after a failure.
package com.parse

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.net.URI

class ParseLiveQueryClient private constructor(private val uri: URI) {
    private val subscriptions = LinkedHashMap<Int, SubscriptionHandling<*>>()
    private var nextRequestId = 1
    private var socket: WebSocket? = null
    private var connected = false

    object Factory {
        @JvmStatic
        fun getClient(uri: URI): ParseLiveQueryClient = ParseLiveQueryClient(uri)
    }

    /** Connects on the first subscription; later ones are sent once the server has said "connected". */
    fun <T : ParseObject> subscribe(query: ParseQuery<T>): SubscriptionHandling<T> = synchronized(this) {
        val handling = SubscriptionHandling(query, nextRequestId++)
        subscriptions[handling.requestId] = handling
        val open = socket
        if (open == null) connect() else if (connected) open.send(subscribeMessage(handling))
        handling
    }

    fun disconnect() = synchronized(this) {
        socket?.close(1000, "disconnect")
        socket = null
        connected = false
    }

    private fun connect() {
        val request = try {
            Request.Builder().url(uri.toString()).build()
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "not a LiveQuery server address: $uri")
            return
        }
        socket = http.newWebSocket(request, Listener())
    }

    private fun connectMessage(): String {
        val plugins = ParsePlugins.get() ?: throw IllegalStateException("Parse is not initialized")
        return JSONObject()
                .put("op", "connect")
                .put("applicationId", plugins.applicationId())
                .put("clientKey", plugins.clientKey())
                .toString()
    }

    private fun subscribeMessage(handling: SubscriptionHandling<*>): String {
        val query = JSONObject()
                .put("className", handling.query.className)
                .put("where", LiveQueryWhere.of(handling.query))
        return JSONObject().put("op", "subscribe").put("requestId", handling.requestId).put("query", query).toString()
    }

    private inner class Listener : WebSocketListener() {
        private fun current(webSocket: WebSocket) = synchronized(this@ParseLiveQueryClient) { webSocket === socket }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(connectMessage())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!current(webSocket)) return
            val message = JSONObject(text)
            val op = message.optString("op")
            when (op) {
                "connected" -> synchronized(this@ParseLiveQueryClient) {
                    connected = true
                    subscriptions.values.forEach { webSocket.send(subscribeMessage(it)) }
                }
                "subscribed", "unsubscribed" -> Log.d(TAG, text)
                "error" -> Log.w(TAG, "LiveQuery error: $text")
                else -> {
                    val event = SubscriptionHandling.Event.values().firstOrNull { it.op == op } ?: return
                    val handling = synchronized(this@ParseLiveQueryClient) { subscriptions[message.optInt("requestId")] } ?: return
                    val json = message.optJSONObject("object") ?: return
                    handling.dispatch(event, json)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "LiveQuery connection to $uri failed", t)
            synchronized(this@ParseLiveQueryClient) {
                if (webSocket === socket) {
                    socket = null
                    connected = false
                }
            }
        }
    }

    private companion object {
        const val TAG = "ParseLiveQueryClient"
        val http: OkHttpClient by lazy { OkHttpClient() }
    }
}
