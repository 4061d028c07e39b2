/*
 * Keeps one authenticated WebSocket to the messaging server: it turns incoming JSON packets into
 * Listener callbacks and outgoing calls into JSON packets. connect only opens the transport, and
 * the link counts as connected once the server sends a "connected" packet, which also resets the
 * backoff and flushes messages queued in the meantime. Text messages go out directly while
 * connected and otherwise wait in two queues; call packets are sent only while connected and
 * return false otherwise. A drop of the current socket notifies the listener and schedules a
 * reconnect with growing delays, while close stops reconnecting and discards queued messages.
 * Network callbacks run on OkHttp's threads and listener callbacks are posted to the main thread,
 * so the flags are volatile and queueing shares a lock with flushing.
 */
package com.example.messengerui

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * tokenStore is read on every connect and again before each reconnect is scheduled, so a token
 * that becomes blank stops further attempts.
 */
class PulseWebSocket(
    private val tokenStore: TokenStore,
    private val listener: Listener
) {
    /**
     * Methods with empty default bodies are optional for implementers. Callbacks caused by server
     * packets or flushes arrive on the main thread, but the "Not authenticated" onError is called
     * directly on whichever thread called connect.
     */
    interface Listener {
        fun onConnected(userId: String)
        fun onDisconnected(reason: String)
        fun onMessage(message: IncomingMessage)
        fun onGroupMessage(message: IncomingGroupMessage)
        fun onGroupUpdated(group: PulseGroup)
        fun onGroupRemoved(groupId: String, memberId: String)
        fun onUnreadSync(scope: String, groupId: String) {}
        fun onQueued(messageId: String)
        fun onGroupQueued(groupId: String, messageId: String)
        fun onCallRoomSignal(packet: JSONObject) {}
        fun onCallSignal(packet: JSONObject) {}
        fun onGroupCallSignal(packet: JSONObject) {}
        fun onGroupMention(groupId: String, senderId: String, messageId: String) {}
        fun onMessageDeleted(scope: String, mode: String, messageId: String, groupId: String) {}
        fun onRead(messageId: String)
        fun onGroupRead(groupId: String, messageId: String, userId: String)
        fun onDelivered(messageId: String)
        fun onGroupDelivered(groupId: String, messageId: String, userId: String)
        fun onError(message: String)
    }

    /**
     * Built from the nested "message" object of a "message" packet; every field is required, so a
     * packet missing any of them produces onError instead.
     */
    data class IncomingMessage(
        val id: String,
        val senderId: String,
        val receiverId: String,
        val ciphertext: String,
        val timestamp: Long
    )

    /**
     * Filled the same way from a "group_message" packet, with groupId in place of receiverId.
     */
    data class IncomingGroupMessage(
        val id: String,
        val groupId: String,
        val senderId: String,
        val ciphertext: String,
        val timestamp: Long
    )

    /**
     * A direct message waiting to be sent; id is the value sendMessage returned, so the later
     * onQueued callback can be matched to it.
     */
    private data class PendingMessage(
        val id: String,
        val receiverId: String,
        val plaintext: String
    )

    /**
     * mentionIds arrives already deduplicated and capped by sendGroupMessage.
     */
    private data class PendingGroupMessage(
        val id: String,
        val groupId: String,
        val plaintext: String,
        val mentionIds: List<String> = emptyList()
    )

    /**
     * Listener callbacks are posted here so they run on the main thread, whichever OkHttp thread
     * received the packet.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Kept apart from main so removeCallbacksAndMessages(null) cancels only pending reconnect
     * timers and never drops listener callbacks already posted.
     */
    private val reconnectHandler = Handler(Looper.getMainLooper())
    /**
     * A ping every 25 seconds keeps the link alive and exposes a dead one; a read timeout of 0
     * disables that timeout, because the socket sits idle between messages.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Concurrent queues, because callers add from their own threads while the OkHttp thread drains
     * them once the server confirms the connection.
     */
    private val pendingMessages = ConcurrentLinkedQueue<PendingMessage>()
    private val pendingGroupMessages = ConcurrentLinkedQueue<PendingGroupMessage>()

    /**
     * The socket this instance currently owns; handleDisconnected compares against it to ignore
     * events from sockets that were replaced or closed.
     */
    @Volatile
    private var socket: WebSocket? = null

    /**
     * True only after the server's "connected" packet, not when the transport opens, so sends made
     * before that are queued.
     */
    @Volatile
    private var connected = false

    /**
     * Set while a socket exists but the server has not yet confirmed it, so repeated connect calls
     * do not open a second socket.
     */
    @Volatile
    private var connecting = false

    /**
     * Set by close and cleared by connect; while it is set, no reconnect is scheduled or run.
     */
    @Volatile
    private var closing = false

    /**
     * Index into the backoff table in scheduleReconnect, from 0 to 4; reset to 0 on "connected"
     * and on close.
     */
    private var reconnectAttempt = 0
    /**
     * Prevents several delayed reconnects from stacking up when disconnects are reported from more
     * than one path.
     */
    private var reconnectScheduled = false

    val isConnected: Boolean
        get() = connected

    /**
     * Starts a connection attempt unless one is already running or confirmed; the outcome arrives
     * later through the listener.
     */
    fun connect() {
        // Cleared first so that an explicit connect after close turns automatic reconnects back
        // on.
        closing = false
        val token = tokenStore.token()
        // Without a token nothing is opened and nothing is scheduled; queued messages stay queued
        // until a later connect succeeds.
        if (token.isNullOrBlank()) {
            listener.onError("Not authenticated")
            return
        }

        // A second call during an attempt returns here, so several sends made during startup share
        // one socket.
        if (connected || connecting) {
            return
        }

        // An explicit connect replaces any pending backoff timer, so that timer cannot fire
        // another connect later.
        reconnectHandler.removeCallbacksAndMessages(null)
        reconnectScheduled = false
        connecting = true

        // The token is URL-encoded because it travels as a query parameter.
        val wsUrl = "wss://msg.pulse.example/ws?token=${URLEncoder.encode(token, "UTF-8")}"
        val request = Request.Builder()
            .url(wsUrl)
            .build()

        Log.d("PulseWebSocket", "Connecting to WSS: wss://msg.pulse.example/ws")
        // A leftover socket is cancelled before it is replaced; handleDisconnected ignores
        // callbacks from sockets that are no longer current.
        socket?.cancel()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            // An open transport does not count as connected; the flags change only when the
            // server's "connected" packet arrives.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d("PulseWebSocket", "WSS transport opened; waiting for authentication.")
            }

            // Each text frame is one JSON packet dispatched on its "type", and unknown types fall
            // through the when and are ignored. optString gives an empty string for a missing
            // field, so only the getString, getLong and getJSONObject reads can throw.
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val packet = JSONObject(text)
                    when (packet.optString("type")) {
                        "connected" -> {
                            connected = true
                            connecting = false
                            // The server accepted this connection, so the next drop starts the
                            // backoff again at 2 seconds.
                            reconnectAttempt = 0
                            main.post { listener.onConnected(packet.optString("userId")) }
                            // Under the lock that sendMessage and sendGroupMessage queue under, so a
                            // message queued while the link comes up is either flushed here or sent
                            // directly.
                            synchronized(this@PulseWebSocket) {
                                flushPendingMessages(webSocket)
                                flushPendingGroupMessages(webSocket)
                            }
                        }
                        "group_created", "group_updated" -> {
                            // A group packet without a "group" object is ignored; a malformed one
                            // throws inside parseGroup and is reported as an invalid message.
                            val groupJson = packet.optJSONObject("group")
                            if (groupJson != null) {
                                val group = parseGroup(groupJson)
                                main.post { listener.onGroupUpdated(group) }
                            }
                        }
                        "unread_sync" -> {
                            main.post {
                                listener.onUnreadSync(
                                    scope = packet.optString("scope"),
                                    groupId = packet.optString("groupId")
                                )
                            }
                        }
                        "group_member_removed", "group_member_left" -> {
                            main.post {
                                listener.onGroupRemoved(
                                    groupId = packet.optString("groupId"),
                                    memberId = packet.optString("memberId")
                                )
                            }
                        }
                        "message" -> {
                            // Fields of the nested object are read here, inside the try, so a missing
                            // one is reported as an invalid message; only the result is posted.
                            val msg = packet.getJSONObject("message")
                            val incoming = IncomingMessage(
                                id = msg.getString("id"),
                                senderId = msg.getString("senderId"),
                                receiverId = msg.getString("receiverId"),
                                ciphertext = msg.getString("ciphertext"),
                                timestamp = msg.getLong("timestamp")
                            )
                            main.post { listener.onMessage(incoming) }
                        }
                        "group_message" -> {
                            val msg = packet.getJSONObject("message")
                            val incoming = IncomingGroupMessage(
                                id = msg.getString("id"),
                                groupId = msg.getString("groupId"),
                                senderId = msg.getString("senderId"),
                                ciphertext = msg.getString("ciphertext"),
                                timestamp = msg.getLong("timestamp")
                            )
                            main.post { listener.onGroupMessage(incoming) }
                        }
                        "queued" -> main.post { listener.onQueued(packet.optString("messageId")) }
                        "group_queued" -> main.post {
                            listener.onGroupQueued(
                                groupId = packet.optString("groupId"),
                                messageId = packet.optString("messageId")
                            )
                        }
                        "group_mention" -> {
                            main.post {
                                listener.onGroupMention(
                                    groupId = packet.optString("groupId"),
                                    senderId = packet.optString("senderId"),
                                    messageId = packet.optString("messageId")
                                )
                            }
                        }
                        "read" -> main.post { listener.onRead(packet.optString("messageId")) }
                        "group_read" -> main.post {
                            listener.onGroupRead(
                                groupId = packet.optString("groupId"),
                                messageId = packet.optString("messageId"),
                                userId = packet.optString("userId")
                            )
                        }
                        "delivered" -> main.post { listener.onDelivered(packet.optString("messageId")) }
                        "group_delivered" -> main.post {
                            listener.onGroupDelivered(
                                groupId = packet.optString("groupId"),
                                messageId = packet.optString("messageId"),
                                userId = packet.optString("userId")
                            )
                        }
                        "call_offer", "call_answer", "call_ice", "call_end", "call_decline", "call_ringing",
                        "call_busy", "call_unavailable", "call_signal", "call_error" -> {
                            // Call packets are passed on whole, so the listener reads the signal
                            // type and payload itself.
                            main.post { listener.onCallSignal(packet) }
                        }
                        "call_room_joined", "call_room_left", "call_room_signal", "call_room_ended", "call_room_error",
                        "call_room_participant_joined", "call_room_participant_left" -> {
                            main.post { listener.onCallRoomSignal(packet) }
                        }
                        "group_call_created", "group_call_joined", "group_call_left", "group_call_signal", "group_call_ended",
                        "group_call_participant_joined", "group_call_participant_left", "group_call_invite", "group_call_error" -> {
                            main.post { listener.onGroupCallSignal(packet) }
                        }
                        "message_deleted" -> main.post {
                            listener.onMessageDeleted(
                                scope = packet.optString("scope"),
                                mode = packet.optString("mode"),
                                messageId = packet.optString("messageId"),
                                groupId = packet.optString("groupId")
                            )
                        }
                        "error" -> main.post { listener.onError(packet.optString("error", "Server error")) }
                    }
                } catch (_: Exception) {
                    // Every parse or required-field failure ends here: the packet is dropped and
                    // the connection stays up.
                    main.post { listener.onError("Invalid server message") }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e("PulseWebSocket", "WebSocket FAILURE: ${t.javaClass.name}: ${t.message}", t)
                Log.e("PulseWebSocket", "Response: code=${response?.code}, message=${response?.message}")
                // The reason joins the class name and message, e.g. an IOException with message
                // "x" becomes "IOException: x", and a null message becomes "IOException: WebSocket
                // failure".
                handleDisconnected(webSocket, "${t.javaClass.simpleName}: ${t.message ?: "WebSocket failure"}")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Code and reason are joined, e.g. 1000 with "bye" becomes "1000: bye".
                handleDisconnected(webSocket, "$code: $reason")
            }
        })
    }

    /**
     * Runs on OkHttp's thread for the socket that failed or closed.
     */
    private fun handleDisconnected(webSocket: WebSocket, reason: String) {
        // Events from a replaced or closed socket stop here, so they can neither clear the current
        // socket nor start a second reconnect.
        if (socket !== webSocket) return
        connected = false
        connecting = false
        socket = null
        main.post { listener.onDisconnected(reason) }
        // Queued messages are kept and get flushed after the reconnect's "connected" packet.
        scheduleReconnect()
    }

    /**
     * The delay follows the attempt count: 2, 4, 8 and 15 seconds, then 30 seconds for every later
     * attempt.
     */
    private fun scheduleReconnect() {
        if (closing || reconnectScheduled) return
        val token = tokenStore.token()
        // With a blank token no retry is scheduled, since connect would only report an error.
        if (token.isNullOrBlank()) return

        val delaySeconds = when (reconnectAttempt) {
            0 -> 2L
            1 -> 4L
            2 -> 8L
            3 -> 15L
            else -> 30L
        }
        // Capped at 4 so the else branch keeps applying. The attempt count goes 0→1 with 2s, 1→2
        // with 4s, 2→3 with 8s and 3→4 with 15s, then stays at 4 with 30s.
        reconnectAttempt = (reconnectAttempt + 1).coerceAtMost(4)
        reconnectScheduled = true
        Log.d("PulseWebSocket", "Scheduling WSS reconnect in ${delaySeconds}s")
        // The timer runs on the main thread and clears its own flag first, so a failure of the new
        // attempt can schedule the next one.
        reconnectHandler.postDelayed({
            reconnectScheduled = false
            // closing is checked again because close may run between scheduling and firing.
            if (!closing) {
                connect()
            }
        }, delaySeconds * 1000)
    }

    /**
     * Peeks before polling, so a message whose send is refused stays at the head and the order is
     * kept; the loop stops at the first refusal, and each message that was sent triggers onQueued.
     */
    private fun flushPendingMessages(webSocket: WebSocket) {
        while (true) {
            val pending = pendingMessages.peek() ?: return
            if (!sendPacket(webSocket, pending)) return
            pendingMessages.poll()
            main.post { listener.onQueued(pending.id) }
        }
    }

    private fun flushPendingGroupMessages(webSocket: WebSocket) {
        while (true) {
            val pending = pendingGroupMessages.peek() ?: return
            if (!sendGroupPacket(webSocket, pending)) return
            pendingGroupMessages.poll()
            main.post { listener.onGroupQueued(pending.groupId, pending.id) }
        }
    }

    /**
     * OkHttp's send returns false when it won't accept the frame, for example when the socket is
     * closing or its outgoing buffer is full; callers then keep the message queued.
     */
    private fun sendPacket(webSocket: WebSocket, pending: PendingMessage): Boolean {
        // The timestamp is taken when the packet is built, so a message flushed after a reconnect
        // carries the flush time rather than the time sendMessage was called.
        val packet = JSONObject()
            .put("type", "message")
            .put("id", pending.id)
            .put("receiverId", pending.receiverId)
            .put("ciphertext", pending.plaintext)
            .put("timestamp", System.currentTimeMillis())
            .toString()
        return webSocket.send(packet)
    }

    /**
     * Works like sendPacket; mentionIds is always present, as an empty array when nobody is
     * mentioned.
     */
    private fun sendGroupPacket(webSocket: WebSocket, pending: PendingGroupMessage): Boolean {
        val packet = JSONObject()
            .put("type", "group_message")
            .put("id", pending.id)
            .put("groupId", pending.groupId)
            .put("ciphertext", pending.plaintext)
            .put("mentionIds", JSONArray(pending.mentionIds))
            .put("timestamp", System.currentTimeMillis())
            .toString()
        return webSocket.send(packet)
    }

    /**
     * Returns the generated id at once, whether the message was sent, was queued after a refused
     * send, or is waiting for a connection.
     */
    fun sendMessage(receiverId: String, plaintext: String): String {
        val pending = PendingMessage(
            id = UUID.randomUUID().toString(),
            receiverId = receiverId,
            plaintext = plaintext
        )
        // Read once so the connected check and the send use the same socket.
        val activeSocket = socket
        synchronized(this) {
            if (connected && activeSocket != null) {
                if (!sendPacket(activeSocket, pending)) {
                    pendingMessages.offer(pending)
                    // Marking the link disconnected sends later messages to the queue. Since
                    // neither flag is now set, the scheduled connect goes ahead and replaces this
                    // socket.
                    connected = false
                    scheduleReconnect()
                }
            } else {
                // connect returns at once if an attempt is already running, leaving this message
                // for that attempt's flush.
                pendingMessages.offer(pending)
                connect()
            }
        }

        return pending.id
    }

    fun sendGroupMessage(groupId: String, plaintext: String, mentionIds: List<String> = emptyList()): String {
        // Mentions are deduplicated in first-seen order and then cut to the first 20, e.g. [a, b,
        // a] becomes [a, b].
        val pending = PendingGroupMessage(
            id = UUID.randomUUID().toString(),
            groupId = groupId,
            plaintext = plaintext,
            mentionIds = mentionIds.distinct().take(20)
        )
        val activeSocket = socket
        synchronized(this) {
            if (connected && activeSocket != null) {
                if (!sendGroupPacket(activeSocket, pending)) {
                    pendingGroupMessages.offer(pending)
                    connected = false
                    scheduleReconnect()
                }
            } else {
                pendingGroupMessages.offer(pending)
                connect()
            }
        }

        return pending.id
    }

    /**
     * Call packets are never queued: false means the frame was not sent, because the type is not
     * allowed, the link is not confirmed, or OkHttp refused it.
     */
    fun sendCallRoomPacket(
        type: String,
        roomId: String,
        toUserId: String? = null,
        payload: JSONObject? = null
    ): Boolean {
        // Only these three client types are accepted; anything else returns false without sending.
        if (type !in setOf("call_room_join", "call_room_leave", "call_room_signal")) return false
        if (!connected) return false
        val activeSocket = socket ?: return false
        val packet = JSONObject()
            .put("type", type)
            .put("roomId", roomId)
        // A null or blank optional field is left out of the packet rather than sent empty.
        if (!toUserId.isNullOrBlank()) packet.put("toUserId", toUserId)
        if (payload != null) packet.put("payload", payload)
        return activeSocket.send(packet.toString())
    }

    /**
     * Returns false when not connected or when the frame is refused; nothing is retried.
     */
    fun sendCallSignal(
        toUserId: String,
        callId: String,
        signalType: String,
        payload: JSONObject = JSONObject()
    ): Boolean {
        if (!connected) return false
        val activeSocket = socket ?: return false
        // Short names are mapped to server types, e.g. "accept" becomes "call_answer"; any other
        // name is sent unchanged as the type.
        val serverType = when (signalType) {
            "invite" -> "call_offer"
            "accept" -> "call_answer"
            "decline" -> "call_decline"
            "end" -> "call_end"
            "ice" -> "call_ice"
            "busy" -> "call_busy"
            "media_connected" -> "call_media_connected"
            "media_failed" -> "call_media_failed"
            else -> signalType
        }
        val packet = JSONObject()
            .put("type", serverType)
            .put("toUserId", toUserId)
            .put("callId", callId)
            .put("payload", payload)
        return activeSocket.send(packet.toString())
    }

    fun sendGroupCallPacket(
        type: String,
        callId: String,
        groupId: String,
        toUserId: String? = null,
        mode: String? = null,
        payload: JSONObject? = null
    ): Boolean {
        // Only these four types pass; any other returns false without sending.
        if (type !in setOf("group_call_start", "group_call_join", "group_call_leave", "group_call_signal")) return false
        if (!connected) return false
        val activeSocket = socket ?: return false
        val packet = JSONObject()
            .put("type", type)
            .put("callId", callId)
            .put("groupId", groupId)
        if (!toUserId.isNullOrBlank()) packet.put("toUserId", toUserId)
        if (!mode.isNullOrBlank()) packet.put("mode", mode)
        if (payload != null) packet.put("payload", payload)
        return activeSocket.send(packet.toString())
    }

    /**
     * Called inside onMessage's try, so a missing required field on the group or any member drops
     * the whole packet as invalid.
     */
    private fun parseGroup(json: JSONObject): PulseGroup {
        // A missing members array gives a group with no members.
        val membersArr = json.optJSONArray("members") ?: JSONArray()
        val members = buildList {
            for (i in 0 until membersArr.length()) {
                val item = membersArr.getJSONObject(i)
                // The member id is required. Blank optional texts become null, and firstName,
                // lastName and profilePictureUrl also become null when they hold the literal text
                // "null". isAdmin defaults to false and joinedAt to 0.
                add(
                    PulseGroupMember(
                        id = item.getString("id"),
                        username = item.optString("username"),
                        displayName = item.optString("displayName").ifBlank { null },
                        firstName = item.optString("firstName").ifBlank { null }?.takeIf { it != "null" },
                        lastName = item.optString("lastName").ifBlank { null }?.takeIf { it != "null" },
                        profilePictureUrl = item.optString("profilePictureUrl").ifBlank { null }?.takeIf { it != "null" },
                        isAdmin = item.optBoolean("isAdmin", false),
                        joinedAt = item.optLong("joinedAt", 0L)
                    )
                )
            }
        }

        // Group id and name are required; a missing createdBy becomes an empty string and
        // createdAt becomes 0.
        return PulseGroup(
            id = json.getString("id"),
            name = json.getString("name"),
            pictureUrl = json.optString("pictureUrl").ifBlank { null },
            description = json.optString("description").ifBlank { null },
            createdBy = json.optString("createdBy"),
            createdAt = json.optLong("createdAt", 0L),
            isAdmin = json.optBoolean("isAdmin", false),
            members = members
        )
    }

    /**
     * Shuts the connection down until connect is called again; messages still queued are discarded
     * without any callback.
     */
    fun close() {
        // Set before anything else so a reconnect timer or disconnect arriving during close
        // schedules nothing.
        closing = true
        connected = false
        connecting = false
        reconnectAttempt = 0
        reconnectScheduled = false
        reconnectHandler.removeCallbacksAndMessages(null)
        pendingMessages.clear()
        pendingGroupMessages.clear()
        // 1000 is the WebSocket normal-closure code.
        socket?.close(1000, "Client closing")
        // With socket cleared, handleDisconnected ignores this socket's onClosed, so close
        // produces no onDisconnected callback and no reconnect.
        socket = null
    }
}
