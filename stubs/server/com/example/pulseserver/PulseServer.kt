// Stand-in for the app's messaging server (REST + WebSocket), for running and testing the app on
// this machine. Everything is kept in memory; the protocol follows the shared contract.
package com.example.pulseserver

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Email(val to: String, val subject: String, val body: String)

class PulseServer(private val port: Int = 443, private val host: String = "127.0.0.1") : Closeable {
    private class User(val id: String, val username: String, val email: String, var salt: ByteArray, var hash: ByteArray)
    private class Pending(val username: String, val email: String, val salt: ByteArray, val hash: ByteArray, val code: String, val expires: Long)
    private class Code(val code: String, val expires: Long)
    private class Dm(val id: String, val from: String, val to: String, val text: String, val at: Long) {
        var delivered = false
        var read = false
    }
    private class Group(val id: String, val name: String, val createdBy: String, val createdAt: Long) {
        val members = LinkedHashMap<String, Long>() // member id -> joinedAt
    }
    private class Gm(val id: String, val groupId: String, val from: String, val text: String, val at: Long) {
        val deliveredTo = HashSet<String>()
        val readBy = HashSet<String>()
    }
    private class Call(val groupId: String, val mode: String) {
        val participants = LinkedHashMap<String, WebSocket>() // user id -> socket that joined
    }
    private class ApiError(val status: Int, message: String) : Exception(message)

    private val lock = Any() // guards all state below; socket sends only enqueue, so they happen under it too
    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val pendingRegistrations = HashMap<String, Pending>() // by lower-case email
    private val resetCodes = HashMap<String, Code>() // by lower-case email
    private val deviceRegistry = HashMap<String, LinkedHashMap<String, String>>()
    private val sockets = HashMap<String, LinkedHashSet<WebSocket>>()
    private val dms = LinkedHashMap<String, Dm>()
    private val groups = LinkedHashMap<String, Group>()
    private val gms = LinkedHashMap<String, Gm>()
    private val calls = HashMap<String, Call>()
    private val turnSecret = randomBytes(32)
    private var server: MockWebServer? = null

    private val sentEmails = CopyOnWriteArrayList<Email>()

    /** Every email "sent", oldest first. */
    val outbox: List<Email> get() = sentEmails

    /** Time source in ms, replaceable by tests (code expiry). */
    @Volatile var clock: () -> Long = System::currentTimeMillis

    /** Delay in ms before history requests are served, outside the lock, settable by tests. */
    @Volatile var historyDelay = 0L

    fun start(): PulseServer {
        writeTrustStore()
        server = MockWebServer().also {
            it.dispatcher = dispatcher
            it.useHttps(serverCertificates.sslSocketFactory())
            it.start(InetAddress.getByName(host), port)
        }
        return this
    }

    override fun close() {
        server?.close()
        server = null
    }

    /** Latest six-digit code emailed to [address] (registration or password reset), or null. */
    fun latestCode(address: String): String? = outbox.lastOrNull { it.to.equals(address, true) && CODE.containsMatchIn(it.body) }
        ?.let { CODE.find(it.body)!!.groupValues[1] }

    /** Push devices registered by [userId]: deviceId -> fcmToken. */
    fun devices(userId: String): Map<String, String> = synchronized(lock) { deviceRegistry[userId].orEmpty().toMap() }

    /** Creates an account directly (no email round trip) and returns its id. */
    fun createUser(username: String, password: String, email: String): String = synchronized(lock) {
        require(findUser(username) == null && findByEmail(email) == null) { "Username or email already registered" }
        val salt = randomBytes(16)
        addUser(username, email, salt, hash(password, salt)).id
    }

    /** Signs [userId] in without a password and returns the new token. */
    fun issueToken(userId: String): String = synchronized(lock) { newToken(userId) }

    /** Test hook: sends [packet] unchanged to [userId]'s open sockets. */
    fun push(userId: String, packet: JSONObject) = synchronized(lock) { sendTo(userId, packet) }

    /** Admin hook: removes a member from a group and tells the members online. */
    fun removeGroupMember(groupId: String, memberId: String): Boolean = synchronized(lock) {
        val group = groups[groupId] ?: return false
        val notified = group.members.keys.toList()
        if (group.members.remove(memberId) == null) return false
        notified.forEach { sendTo(it, obj("type" to "group_member_removed", "groupId" to groupId, "memberId" to memberId)) }
        group.members.keys.forEach { sendTo(it, obj("type" to "group_updated", "group" to groupJson(group, it))) }
        true
    }

    // ---- REST ----

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.url.encodedPath == "/ws") {
                return MockResponse.Builder().webSocketUpgrade(Session(request.url.queryParameter("token"))).build()
            }
            val (status, body) = try {
                val text = request.body?.utf8().orEmpty()
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                if (request.url.encodedPath.endsWith("/messages")) Thread.sleep(historyDelay)
                200 to synchronized(lock) { route(request, json) }
            } catch (e: ApiError) {
                e.status to obj("error" to e.message)
            } catch (e: JSONException) {
                400 to obj("error" to "Invalid JSON")
            } catch (e: Exception) {
                500 to obj("error" to "Internal server error")
            }
            return MockResponse.Builder().code(status).addHeader("Content-Type", "application/json").body(body.toString()).build()
        }
    }

    private fun route(request: RecordedRequest, b: JSONObject): JSONObject {
        val auth = { request.headers["Authorization"]?.removePrefix("Bearer ")?.let { tokens[it] } ?: fail(401, "Not authenticated") }
        val segments = request.url.pathSegments
        return when ("${request.method} ${request.url.encodedPath}") {
            "POST /auth/login" -> login(b)
            "POST /auth/availability" -> obj("available" to when (b.optString("field")) {
                "username" -> findUser(b.optString("value")) == null
                "email" -> findByEmail(b.optString("value")) == null
                else -> fail(400, "Unknown field")
            })
            "POST /auth/register/request-otp" -> requestOtp(b)
            "POST /auth/register/verify-otp" -> verifyOtp(b)
            "POST /auth/recover-username" -> {
                findByEmail(b.optString("email"))?.let { email(it.email, "Your User ID", "Your User ID is ${it.username}.") }
                message("If that email is registered, your User ID has been sent to it.")
            }
            "POST /auth/password-reset/request" -> {
                findByEmail(b.optString("email"))?.let {
                    val code = sixDigits()
                    resetCodes[it.email.lowercase()] = Code(code, now() + CODE_TTL)
                    email(it.email, "Password reset code", "Your password reset code is $code. It expires in 5 minutes.")
                }
                message("If that email is registered, a six-digit code has been sent to it.")
            }
            "POST /auth/password-reset/confirm" -> confirmReset(b)
            "POST /push/devices/register" -> {
                val me = auth()
                val deviceId = b.optString("deviceId")
                val fcmToken = b.optString("fcmToken")
                if (deviceId.isBlank() || fcmToken.isBlank()) fail(400, "deviceId and fcmToken are required")
                deviceRegistry.getOrPut(me) { LinkedHashMap() }[deviceId] = fcmToken
                obj("ok" to true)
            }
            "POST /push/devices/unregister" -> {
                deviceRegistry[auth()]?.remove(b.optString("deviceId"))
                obj("ok" to true)
            }
            "GET /users" -> {
                val me = auth()
                obj("users" to JSONArray(users.values.filter { it.id != me }.sortedBy { it.username.lowercase() }.map(::userJson)))
            }
            "GET /conversations" -> conversations(auth())
            "POST /groups" -> createGroup(auth(), b)
            "GET /calls/turn" -> turn(auth())
            else -> when {
                request.method == "GET" && segments.size == 2 && segments[0] == "messages" -> history(auth(), segments[1])
                request.method == "GET" && segments.size == 3 && segments[0] == "groups" && segments[2] == "messages" ->
                    groupHistory(auth(), segments[1])
                else -> fail(404, "Not found")
            }
        }
    }

    private fun login(b: JSONObject): JSONObject {
        val user = findUser(b.optString("username"))
        if (user == null || !MessageDigest.isEqual(hash(b.optString("password"), user.salt), user.hash)) {
            fail(401, "Invalid username or password")
        }
        return session(user)
    }

    private fun requestOtp(b: JSONObject): JSONObject {
        val username = b.optString("username")
        val password = b.optString("password")
        val email = b.optString("email")
        if (!USERNAME.matches(username)) fail(400, "Username must be 3-32 letters, digits, '_', '.' or '-'")
        if (password.length !in 8..128) fail(400, "Password must be 8 to 128 characters")
        if (!EMAIL.matches(email)) fail(400, "Enter a valid email address")
        if (!PHONE.matches(b.optString("phone"))) fail(400, "Enter a valid phone number in international format")
        ensureFree(username, email)
        val code = sixDigits()
        val salt = randomBytes(16)
        pendingRegistrations[email.lowercase()] = Pending(username, email, salt, hash(password, salt), code, now() + CODE_TTL)
        email(email, "Verification code", "Your verification code is $code. It expires in 5 minutes.")
        return message("Verification code sent to $email")
    }

    private fun verifyOtp(b: JSONObject): JSONObject {
        val key = b.optString("email").lowercase()
        val pending = pendingRegistrations[key]?.takeIf { it.expires > now() }
            ?: run { pendingRegistrations.remove(key); fail(400, "Verification code expired. Start again.") }
        if (b.optString("code").trim() != pending.code) fail(400, "Invalid verification code")
        ensureFree(pending.username, pending.email)
        pendingRegistrations.remove(key)
        return session(addUser(pending.username, pending.email, pending.salt, pending.hash))
    }

    private fun confirmReset(b: JSONObject): JSONObject {
        val key = b.optString("email").lowercase()
        val newPassword = b.optString("newPassword")
        if (newPassword.length !in 8..128) fail(400, "Password must be 8 to 128 characters")
        val code = resetCodes[key]?.takeIf { it.expires > now() }
            ?: run { resetCodes.remove(key); fail(400, "Verification code expired. Request a new one.") }
        if (b.optString("code").trim() != code.code) fail(400, "Invalid verification code")
        val user = findByEmail(key) ?: fail(400, "Verification code expired. Request a new one.")
        resetCodes.remove(key)
        user.salt = randomBytes(16)
        user.hash = hash(newPassword, user.salt)
        return message("Password updated. Sign in with your new password.")
    }

    private fun conversations(me: String): JSONObject {
        val byPeer = dms.values.filter { it.from == me || it.to == me }.groupBy { if (it.from == me) it.to else it.from }
        val list = byPeer.mapNotNull { (peer, msgs) -> users[peer]?.let { it to msgs.asReversed().maxBy(Dm::at) } }
            .sortedByDescending { it.second.at }
            .map { (peer, last) ->
                userJson(peer).put("lastMessage", last.text).put("lastMessageAt", last.at)
                    .put("unreadCount", byPeer.getValue(peer.id).count { it.from == peer.id && !it.read })
            }
        return obj("conversations" to JSONArray(list))
    }

    private fun history(me: String, peer: String): JSONObject {
        val list = dms.values.filter { (it.from == me && it.to == peer) || (it.from == peer && it.to == me) }
        for (m in list) if (m.from == peer && !m.read) {
            m.read = true
            m.delivered = true // read implies delivered: it is not pushed again on the next connect
            sendTo(peer, obj("type" to "read", "messageId" to m.id))
        }
        return obj("messages" to JSONArray(list.map { dmJson(it).put("delivered", it.delivered).put("read", it.read) }))
    }

    private fun groupHistory(me: String, groupId: String): JSONObject {
        val group = groups[groupId] ?: fail(404, "Group not found")
        if (me !in group.members) fail(403, "Not a member of this group")
        val list = gms.values.filter { it.groupId == groupId }
        for (m in list) if (m.from != me && m.readBy.add(me)) {
            m.deliveredTo.add(me)
            sendTo(m.from, obj("type" to "group_read", "groupId" to groupId, "messageId" to m.id, "userId" to me))
        }
        return obj("messages" to JSONArray(list.map(::gmJson)))
    }

    private fun createGroup(me: String, b: JSONObject): JSONObject {
        val name = b.optString("name").trim()
        if (name.length !in 1..64) fail(400, "Group name must be 1 to 64 characters")
        val ids = b.optJSONArray("memberIds")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        ids.firstOrNull { it !in users }?.let { fail(400, "Unknown user: $it") }
        val group = Group(UUID.randomUUID().toString(), name, me, now())
        (listOf(me) + ids).forEach { group.members.putIfAbsent(it, group.createdAt) }
        groups[group.id] = group
        group.members.keys.forEach { sendTo(it, obj("type" to "group_created", "group" to groupJson(group, it))) }
        return obj("group" to groupJson(group, me))
    }

    private fun turn(me: String): JSONObject {
        val username = "${now() / 1000 + 24 * 3600}:$me"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret, "HmacSHA1")) }
        val urls = JSONArray(listOf("turn:127.0.0.1:3478?transport=udp", "turn:127.0.0.1:3478?transport=tcp"))
        val credential = Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray()))
        return obj("iceServers" to JSONArray(listOf(obj("urls" to urls, "username" to username, "credential" to credential))))
    }

    // ---- WebSocket ----

    private inner class Session(private val token: String?) : WebSocketListener() {
        private var me: String? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                val uid = token?.let { tokens[it] }
                if (uid == null) {
                    webSocket.emit(error("Not authenticated"))
                    webSocket.close(1008, "Not authenticated")
                    return
                }
                me = uid
                sockets.getOrPut(uid) { LinkedHashSet() }.add(webSocket)
                webSocket.emit(obj("type" to "connected", "userId" to uid))
                groups.values.filter { uid in it.members }.forEach { webSocket.emit(obj("type" to "group_updated", "group" to groupJson(it, uid))) }
                dms.values.filter { it.to == uid && !it.delivered }.forEach(::deliver)
                gms.values.filter { it.from != uid && uid !in it.deliveredTo && groups[it.groupId]?.members?.contains(uid) == true }
                    .forEach { deliverGroup(it, uid) }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) {
                val uid = me ?: return
                val packet = try { JSONObject(text) } catch (e: JSONException) { return webSocket.emit(error("Invalid packet")) }
                try {
                    handle(webSocket, uid, packet)
                } catch (e: JSONException) {
                    webSocket.emit(error("Invalid packet"))
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) {
            synchronized(lock) {
                val uid = me ?: return
                val open = sockets[uid] ?: return
                if (!open.remove(webSocket)) return
                if (open.isEmpty()) sockets.remove(uid)
                calls.filterValues { it.participants[uid] === webSocket }.forEach { (callId, call) -> leaveCall(uid, callId, call.groupId, null) }
            }
        }
    }

    private fun handle(ws: WebSocket, me: String, p: JSONObject) {
        val type = p.optString("type")
        val callId = p.optString("callId")
        when {
            type == "message" -> {
                val to = p.optString("receiverId")
                if (to !in users) return ws.emit(error("Unknown receiver"))
                val id = p.optString("id").ifEmpty { UUID.randomUUID().toString() }
                val fresh = id !in dms
                if (fresh) dms[id] = Dm(id, me, to, p.optString("ciphertext"), timestamp(p))
                ws.emit(obj("type" to "queued", "messageId" to id))
                if (fresh) deliver(dms.getValue(id))
            }
            type == "group_message" -> {
                val group = groups[p.optString("groupId")]
                if (group == null || me !in group.members) return ws.emit(error("Not a member of this group"))
                val id = p.optString("id").ifEmpty { UUID.randomUUID().toString() }
                val fresh = id !in gms
                if (fresh) gms[id] = Gm(id, group.id, me, p.optString("ciphertext"), timestamp(p))
                ws.emit(obj("type" to "group_queued", "groupId" to group.id, "messageId" to id))
                if (fresh) group.members.keys.filter { it != me }.forEach { deliverGroup(gms.getValue(id), it) }
            }
            type == "group_call_start" -> {
                val group = groups[p.optString("groupId")]
                if (group == null || me !in group.members) return ws.emit(callError(callId, "Not a member of this group"))
                if (callId.isEmpty() || callId in calls) return ws.emit(callError(callId, "Call already exists"))
                val call = Call(group.id, p.optString("mode").ifEmpty { "audio" }).also { it.participants[me] = ws }
                calls[callId] = call
                val info = arrayOf("callId" to callId, "groupId" to group.id, "mode" to call.mode)
                ws.emit(obj("type" to "group_call_created", *info, "participants" to JSONArray(listOf(me))))
                group.members.keys.filter { it != me }.forEach { sendTo(it, obj("type" to "group_call_invite", *info, "fromUserId" to me)) }
            }
            type == "group_call_join" -> {
                val call = calls[callId] ?: return ws.emit(callError(callId, "Call has ended"))
                if (groups[call.groupId]?.members?.contains(me) != true) return ws.emit(callError(callId, "Not a member of this group"))
                val others = call.participants.keys.filter { it != me }
                val joined = call.participants.put(me, ws) == null
                ws.emit(obj("type" to "group_call_joined", "callId" to callId, "groupId" to call.groupId, "mode" to call.mode,
                    "participants" to JSONArray(call.participants.keys.toList())))
                if (joined) others.forEach {
                    sendTo(it, obj("type" to "group_call_participant_joined", "callId" to callId, "groupId" to call.groupId, "userId" to me))
                }
            }
            type == "group_call_signal" -> {
                val call = calls[callId] ?: return ws.emit(callError(callId, "Call has ended"))
                sendTo(p.optString("toUserId"), obj("type" to type, "callId" to callId, "groupId" to call.groupId,
                    "fromUserId" to me, "payload" to p.opt("payload")))
            }
            type == "group_call_leave" -> leaveCall(me, callId, calls[callId]?.groupId ?: p.optString("groupId"), ws)
            type.startsWith("call_") -> {
                val to = p.optString("toUserId")
                val targets = sockets[to].orEmpty()
                if (targets.isEmpty()) {
                    ws.emit(obj("type" to "call_unavailable", "callId" to callId, "toUserId" to to, "reason" to "User is offline"))
                }
                targets.forEach { it.emit(obj("type" to type, "fromUserId" to me, "callId" to callId, "payload" to p.opt("payload"))) }
            }
            else -> ws.emit(error("Unknown packet type: $type"))
        }
    }

    private fun leaveCall(me: String, callId: String, groupId: String, replyTo: WebSocket?) {
        replyTo?.emit(obj("type" to "group_call_left", "callId" to callId, "groupId" to groupId))
        val call = calls[callId] ?: return
        if (call.participants.remove(me) == null) return
        call.participants.keys.forEach {
            sendTo(it, obj("type" to "group_call_participant_left", "callId" to callId, "groupId" to groupId, "userId" to me))
        }
        if (call.participants.isEmpty()) {
            calls.remove(callId)
            groups[groupId]?.members?.keys?.forEach { sendTo(it, obj("type" to "group_call_ended", "callId" to callId, "groupId" to groupId)) }
        }
    }

    /** Pushes a direct message to the receiver's open sockets; if any, marks it delivered and tells the sender. */
    private fun deliver(m: Dm) {
        val targets = sockets[m.to].orEmpty()
        if (targets.isEmpty()) return
        targets.forEach { it.emit(obj("type" to "message", "message" to dmJson(m))) }
        m.delivered = true
        sendTo(m.from, obj("type" to "delivered", "messageId" to m.id))
    }

    private fun deliverGroup(m: Gm, member: String) {
        val targets = sockets[member].orEmpty()
        if (targets.isEmpty()) return
        targets.forEach { it.emit(obj("type" to "group_message", "message" to gmJson(m))) }
        m.deliveredTo.add(member)
        sendTo(m.from, obj("type" to "group_delivered", "groupId" to m.groupId, "messageId" to m.id, "userId" to member))
    }

    // ---- helpers ----

    private fun sendTo(userId: String, packet: JSONObject) = sockets[userId]?.forEach { it.emit(packet) }
    private fun WebSocket.emit(packet: JSONObject) { send(packet.toString()) }
    private fun error(message: String) = obj("type" to "error", "error" to message)
    private fun callError(callId: String, message: String) = obj("type" to "group_call_error", "callId" to callId, "error" to message)
    private fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)
    private fun message(text: String) = obj("message" to text)
    private fun now() = clock()
    private fun timestamp(p: JSONObject) = p.optLong("timestamp").takeIf { it > 0 } ?: now()

    private fun findUser(username: String) = users.values.firstOrNull { it.username.equals(username, true) }
    private fun findByEmail(email: String) = users.values.firstOrNull { it.email.equals(email, true) }
    private fun ensureFree(username: String, email: String) {
        if (findUser(username) != null) fail(409, "Username is already registered")
        if (findByEmail(email) != null) fail(409, "Email address is already registered")
    }
    private fun addUser(username: String, email: String, salt: ByteArray, hash: ByteArray) =
        User(UUID.randomUUID().toString(), username, email, salt, hash).also { users[it.id] = it }
    private fun newToken(userId: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32)).also { tokens[it] = userId }
    private fun session(user: User) = obj("token" to newToken(user.id), "user" to userJson(user))

    /**
     * Nothing leaves the process here. Each email is only appended to outbox and printed to
     * standard output. The codes that requestOtp and the password-reset route say they have sent
     * therefore reach a test only through outbox or latestCode.
     */
    private fun email(to: String, subject: String, body: String) {
        sentEmails.add(Email(to, subject, body))
        println("EMAIL to $to: $subject — $body")
    }

    // Accounts here have no names or pictures, so those keys are left out.
    private fun userJson(u: User) = obj("id" to u.id, "username" to u.username)
    private fun dmJson(m: Dm) = obj("id" to m.id, "senderId" to m.from, "receiverId" to m.to, "ciphertext" to m.text, "timestamp" to m.at)
    private fun gmJson(m: Gm) = obj("id" to m.id, "groupId" to m.groupId, "senderId" to m.from, "ciphertext" to m.text, "timestamp" to m.at)
    private fun groupJson(g: Group, viewer: String) = obj("id" to g.id, "name" to g.name,
        "createdBy" to g.createdBy, "createdAt" to g.createdAt, "isAdmin" to (viewer == g.createdBy),
        "members" to JSONArray(g.members.mapNotNull { (id, joinedAt) ->
            users[id]?.let { userJson(it).put("isAdmin", id == g.createdBy).put("joinedAt", joinedAt) }
        }))

    companion object {
        private val USERNAME = Regex("^[A-Za-z0-9_.-]{3,32}$")
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val PHONE = Regex("^\\+[1-9][0-9]{7,14}$")
        private val CODE = Regex("code is (\\d{6})")
        private const val CODE_TTL = 5 * 60 * 1000L
        private val random = SecureRandom()
        const val HOSTS_TO_MAP = "api.messenger.example msg.pulse.example"

        /** Created once per JVM, so every server started in this JVM is trusted through the same trust store. */
        private val ca: HeldCertificate by lazy {
            HeldCertificate.Builder().certificateAuthority(0).commonName("Local messaging stand-in CA").duration(3650, TimeUnit.DAYS).build()
        }
        private val serverCertificates: HandshakeCertificates by lazy {
            val leaf = HeldCertificate.Builder().commonName("api.messenger.example").signedBy(ca).duration(825, TimeUnit.DAYS)
                .apply { listOf("api.messenger.example", "msg.pulse.example", "localhost", "127.0.0.1").forEach(::addSubjectAlternativeName) }
                .build()
            HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build()
        }

        private fun randomBytes(n: Int) = ByteArray(n).also(random::nextBytes)
        private fun sixDigits() = "%06d".format(random.nextInt(1_000_000))
        private fun hash(password: String, salt: ByteArray): ByteArray = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded
        private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> if (v != null) put(k, v) } }

        /** javax.net.ssl.trustStore, or $HOME/.pulse-stubs/truststore.p12 when that property is unset. */
        fun trustStorePath(): Path = Paths.get(System.getProperty("javax.net.ssl.trustStore")
            ?: "${System.getenv("HOME") ?: System.getProperty("user.home")}/.pulse-stubs/truststore.p12").toAbsolutePath()

        /** Writes the JDK's default CAs plus this JVM's server CA as a PKCS12 trust store; returns its path. */
        fun writeTrustStore(): Path {
            val path = trustStorePath()
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
            if (cacerts.exists()) {
                val defaults = KeyStore.getInstance(cacerts, "changeit".toCharArray())
                defaults.aliases().toList().filter(defaults::isCertificateEntry).forEach { store.setCertificateEntry(it, defaults.getCertificate(it)) }
            }
            store.setCertificateEntry("local-messaging-stand-in-ca", ca.certificate)
            Files.createDirectories(path.parent)
            val tmp = Files.createTempFile(path.parent, path.fileName.toString(), ".tmp")
            Files.newOutputStream(tmp).use { store.store(it, (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()) }
            Files.move(tmp, path, ATOMIC_MOVE, REPLACE_EXISTING)
            return path
        }
    }
}
