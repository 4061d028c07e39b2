/*
 * Runs the whole signed-in screen. It swaps tab views into one content container, loads chats,
 * contacts and history through PulseApi on a single background thread, and posts each result back
 * to the main thread. It also renders socket events and moves the delivery marks under the user's
 * own messages. It drives 1:1 and group calls, with callId as the single marker of a call in
 * progress. Every path that ends a call goes through closeCall, which releases the engines,
 * removes the call views and resets the mute and speaker state.
 */
package com.example.messengerui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.example.messengerui.databinding.ActivityMainBinding
import com.example.messengerui.databinding.ViewCallsBinding
import com.example.messengerui.databinding.ViewChatsBinding
import com.example.messengerui.databinding.ViewContactsBinding

import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONObject
import org.webrtc.SurfaceViewRenderer

/**
 * The main screen: the bottom bar's tabs, conversations, contacts, settings and calls, all fed by
 * one socket. Server calls run on the executor and come back through runOnUiThread.
 */
class MainActivity : AppCompatActivity(), PulseWebSocket.Listener {
    private lateinit var binding: ActivityMainBinding
    private lateinit var chats: ViewChatsBinding
    private lateinit var calls: ViewCallsBinding
    private lateinit var contacts: ViewContactsBinding
    private lateinit var status: View
    private lateinit var settings: View
    private lateinit var conversation: View
    private lateinit var tokenStore: TokenStore
    private lateinit var socket: PulseWebSocket
    /**
     * With a single thread, REST requests run one at a time in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Starts as the stored id and is replaced by the id the socket reports in onConnected;
     * addMessage compares senders against it.
     */
    private var userId = ""
    private var conversations = listOf<PulseConversation>()
    private val groups = linkedMapOf<String, PulseGroup>()
    private var users = listOf<PulseUser>()
    /**
     * Id-to-display-name cache, filled from conversations, contacts and group members; nameOf
     * falls back to the raw id.
     */
    private val names = mutableMapOf<String, String>()

    // The open conversation: a user id for a direct chat or a group id, never both.
    private var openPeer: String? = null
    private var openGroup: String? = null
    // The mark under each own message, by message id. Marks only move forward in markOrder.
    private val marks = mutableMapOf<String, TextView>()
    private val markOrder = listOf("Sending", "Sent", "Delivered", "Read")

    // The call in progress. A 1:1 call has a peer and one engine; a group call has a group.
    private var callId: String? = null
    private var callPeer: String? = null
    private var callGroup: String? = null
    private var callMode = "audio"
    private var audioCall: PulseWebRtcAudio? = null
    private var videoCall: PulseWebRtcVideo? = null
    private var groupCall: PulseWebRtcGroup? = null
    private var callDialog: AlertDialog? = null
    private val callViews = mutableListOf<View>()
    private val remoteRenderers = mutableMapOf<String, SurfaceViewRenderer>()
    private var muted = false
    private var speaker = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenStore = TokenStore(this)
        userId = tokenStore.userId().orEmpty()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Every tab is inflated once and kept, so its state survives tab switches; showTab only
        // moves these views in and out of binding.content.
        chats = ViewChatsBinding.inflate(layoutInflater, binding.content, false)
        calls = ViewCallsBinding.inflate(layoutInflater, binding.content, false)
        contacts = ViewContactsBinding.inflate(layoutInflater, binding.content, false)
        status = layoutInflater.inflate(R.layout.view_status, binding.content, false)
        settings = layoutInflater.inflate(R.layout.view_settings, binding.content, false)
        conversation = layoutInflater.inflate(R.layout.view_conversation, binding.content, false)

        binding.navChats.setOnClickListener { showChats() }
        binding.navStatus.setOnClickListener { showTab(status) }
        binding.navCalls.setOnClickListener { showTab(calls.root) }
        binding.navContacts.setOnClickListener { showContacts() }
        binding.navSettings.setOnClickListener { showTab(settings) }

        chats.searchButton.setOnClickListener { renderChats() }
        chats.chatsSwipeRefresh.setOnRefreshListener { loadChats() }
        chats.newChat.setOnClickListener { showContacts() }
        contacts.newGroup.setOnClickListener { showNewGroupDialog() }
        settings.findViewById<View>(R.id.about).setOnClickListener { startActivity(Intent(this, AboutActivity::class.java)) }
        settings.findViewById<View>(R.id.signOut).setOnClickListener { signOut() }

        conversation.findViewById<View>(R.id.back).setOnClickListener { showChats() }
        conversation.findViewById<View>(R.id.send).setOnClickListener { send() }
        conversation.findViewById<View>(R.id.call).setOnClickListener { startCall("audio") }
        conversation.findViewById<View>(R.id.video).setOnClickListener { startCall("video") }

        calls.newCall.setOnClickListener { showContacts() }
        calls.endCall.setOnClickListener { endCall() }
        calls.muteCall.setOnClickListener {
            muted = !muted
            audioCall?.setMuted(muted)
            videoCall?.setMuted(muted)
            groupCall?.setMuted(muted)
            calls.muteCall.text = if (muted) "Unmute" else "Mute"
        }
        calls.speakerCall.setOnClickListener {
            speaker = !speaker
            audioCall?.setSpeakerphone(speaker)
            videoCall?.setSpeakerphone(speaker)
            groupCall?.setSpeaker(speaker)
            calls.speakerCall.text = if (speaker) "Speaker off" else "Speaker on"
        }

        // The socket is created after every view exists, because its listener callbacks touch
        // chats, calls and the conversation view.
        binding.connectionStatus.text = "Connecting…"
        socket = PulseWebSocket(tokenStore, this)
        socket.connect()
        showChats()
    }

    private fun token() = tokenStore.token().orEmpty()

    /**
     * Rounds to the nearest pixel: at density 2.625, dp(10) is 26.25 + 0.5 = 26.75, which
     * truncates to 26.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun nameOf(id: String) = names[id] ?: id

    private fun showTab(view: View) {
        // A view can have only one parent, so the current tab is removed before the new one is
        // added. As a result, `chats.root.parent != null` means the chats tab is the one on
        // screen.
        binding.content.removeAllViews()
        binding.content.addView(view)
    }

    private fun showChats() {
        // Clearing the open conversation makes late history results and incoming messages for it
        // stop drawing into the hidden conversation view.
        openPeer = null
        openGroup = null
        showTab(chats.root)
        loadChats()
    }

    private fun loadChats() {
        executor.execute {
            val result = PulseApi.conversations(token())
            runOnUiThread {
                // The refresh spinner is stopped on failure as well as on success.
                chats.chatsSwipeRefresh.isRefreshing = false
                result.onSuccess { list ->
                    conversations = list
                    renderChats()
                }.onFailure { binding.connectionStatus.text = it.message ?: "Chats could not be loaded" }
            }
        }
    }

    /**
     * Rows whose name contains the search text, in any letter case; a blank search shows all.
     */
    private fun renderChats() {
        // The query is trimmed, and an empty query is contained in every name, so a blank search
        // keeps every row.
        val query = chats.searchBox.text.toString().trim()
        chats.chatList.removeAllViews()
        // Direct conversations are listed first, then groups in the order they were first inserted
        // into the linked map.
        conversations.forEach { c ->
            val name = c.displayName
                ?: listOfNotNull(c.firstName, c.lastName).joinToString(" ").ifBlank { null }
                ?: c.username
            // Names are cached even for rows the search filters out, so nameOf still works for
            // those peers.
            names[c.id] = name
            // The unread count is appended after the search test, so a query never matches against
            // the "(3)" suffix.
            val unread = if (c.unreadCount > 0) "  (${c.unreadCount})" else ""
            if (name.contains(query, ignoreCase = true)) {
                chats.chatList.addView(row(name + unread, c.lastMessage.orEmpty()) { openConversation(c.id, null) })
            }
        }
        groups.values.forEach { g ->
            if (g.name.contains(query, ignoreCase = true)) {
                chats.chatList.addView(row(g.name, "Group · ${g.members.size} members") { openConversation(null, g.id) })
            }
        }
    }

    private fun row(title: String, subtitle: String, onClick: () -> Unit): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(10), dp(16), dp(10))
        addView(TextView(this@MainActivity).apply { text = title; textSize = 16f; setTypeface(typeface, Typeface.BOLD) })
        // Contacts pass an empty subtitle, which gives a single-line row.
        if (subtitle.isNotEmpty()) addView(TextView(this@MainActivity).apply { text = subtitle; textSize = 14f; isSingleLine = true })
        setOnClickListener { onClick() }
    }

    private fun showContacts() {
        showTab(contacts.root)
        // The contacts tab is shown at once, and the list is rebuilt only after the users load; on
        // failure the old list stays and a toast appears.
        loadUsers { list ->
            contacts.contactList.removeAllViews()
            list.forEach { user -> contacts.contactList.addView(row(user.username, "") { openConversation(user.id, null) }) }
        }
    }

    private fun loadUsers(then: (List<PulseUser>) -> Unit) {
        executor.execute {
            val result = PulseApi.users(token())
            runOnUiThread {
                result.onSuccess { list ->
                    users = list
                    // Contact usernames overwrite any display name cached for the same id.
                    list.forEach { names[it.id] = it.username }
                    then(list)
                }.onFailure { Toast.makeText(this, it.message ?: "Contacts could not be loaded", Toast.LENGTH_LONG).show() }
            }
        }
    }

    private fun showNewGroupDialog() {
        // The dialog opens only after the user list loads, and never opens if the load fails.
        loadUsers { list ->
            val name = EditText(this).apply { hint = "Group name"; isSingleLine = true }
            // Each checkbox carries its user id in its tag, and the Create handler reads the id
            // back from there.
            val boxes = list.map { user -> CheckBox(this).apply { text = user.username; tag = user.id } }
            val content = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(8), dp(20), 0)
                addView(name)
                boxes.forEach(::addView)
            }
            AlertDialog.Builder(this)
                .setTitle("New group")
                .setView(ScrollView(this).apply { addView(content) })
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Create") { _, _ ->
                    val groupName = name.text.toString().trim()
                    // An empty selection or a blank name is still sent, and the server decides
                    // whether it is valid.
                    val memberIds = boxes.filter { it.isChecked }.map { it.tag as String }
                    executor.execute {
                        val result = PulseApi.createGroup(token(), groupName, memberIds)
                        runOnUiThread {
                            result.onSuccess { Toast.makeText(this, "Group created", Toast.LENGTH_SHORT).show() }
                                .onFailure { Toast.makeText(this, it.message ?: "Group could not be created", Toast.LENGTH_LONG).show() }
                        }
                    }
                }
                .show()
        }
    }

    private fun openConversation(peer: String?, group: String?) {
        openPeer = peer
        openGroup = group
        // The previous conversation's mark views are gone, so their entries are dropped to stop
        // receipts from updating detached views.
        marks.clear()
        val messages = conversation.findViewById<LinearLayout>(R.id.messages)
        messages.removeAllViews()
        conversation.findViewById<TextView>(R.id.contactName).text =
            if (group != null) groups[group]?.name ?: group else nameOf(peer.orEmpty())
        showTab(conversation)
        executor.execute {
            val result = if (group != null) {
                // Both histories are sorted on the background thread before they reach the UI.
                PulseApi.groupHistory(token(), group).map { it.sortedWith(GroupTimestampComparator()) }
            } else {
                PulseApi.directHistory(token(), peer.orEmpty()).map { it.sortedWith(ConversationTimestampComparator()) }
            }
            runOnUiThread {
                // If the user has moved to another conversation, or back to the chat list, while
                // this history loaded, the result is dropped.
                if (openPeer != peer || openGroup != group) return@runOnUiThread
                result.onSuccess { history ->
                    // Messages sent or received while the history loaded stay below it, unless
                    // the history already holds them; a mark already shown is not set back.
                    val live = List(messages.childCount) { messages.getChildAt(it) }.filter { view -> history.none { it.id == view.tag } }
                    // The current mark texts are saved because addMessage rebuilds the mark views.
                    // Re-applying them through advance means a "Delivered" already shown is not
                    // rolled back to a history value of "Sent".
                    val shown = marks.mapValues { it.value.text.toString() }
                    messages.removeAllViews()
                    history.forEach { m ->
                        addMessage(m.id, m.senderId, m.ciphertext, if (m.read) "Read" else if (m.delivered) "Delivered" else "Sent")
                        shown[m.id]?.let { advance(m.id, it) }
                    }
                    live.forEach(messages::addView)
                }.onFailure { addMessage("", "", it.message ?: "History could not be loaded", "") }
            }
        }
    }

    /**
     * Own messages sit on the right with a mark below; others' on the left, in a group with the
     * sender's name.
     */
    private fun addMessage(id: String, senderId: String, text: String, mark: String) {
        // Ownership is decided only by comparing the sender with userId, which also controls side,
        // background and whether a mark is shown.
        val own = senderId == userId
        val bubble = LinearLayout(this).apply {
            tag = id
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setBackgroundResource(if (own) R.drawable.bg_me else R.drawable.bg_other)
            val sender = if (!own && openGroup != null) "${nameOf(senderId)}: " else ""
            addView(TextView(this@MainActivity).apply { this.text = sender + text; textSize = 16f })
        }
        if (own) {
            val markView = TextView(this).apply { this.text = mark; textSize = 11f; gravity = Gravity.END }
            bubble.addView(markView)
            // Keyed by message id, so a later receipt for the same id reaches this view through
            // advance.
            marks[id] = markView
        }
        val messages = conversation.findViewById<LinearLayout>(R.id.messages)
        messages.addView(bubble, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = if (own) Gravity.END else Gravity.START
            setMargins(dp(8), dp(4), dp(8), dp(4))
        })
        val scroll = conversation.findViewById<ScrollView>(R.id.messagesScroll)
        // The scroll is posted so it runs after the new bubble is laid out and reaches the true
        // bottom.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun advance(messageId: String, mark: String) {
        // Receipts for messages not on screen, or for other users' messages, have no mark view and
        // are ignored.
        val view = marks[messageId] ?: return
        // The index of an unknown text is -1, so any listed mark replaces an empty one, while an
        // unlisted mark is never applied. For example, "Sent" (1) replaces "Sending" (0), but
        // "Sent" never replaces "Read" (3).
        if (markOrder.indexOf(mark) > markOrder.indexOf(view.text.toString())) view.text = mark
    }

    private fun send() {
        val input = conversation.findViewById<EditText>(R.id.messageInput)
        val text = input.text.toString()
        if (text.isBlank()) return
        val group = openGroup
        // With no conversation open, the method returns before clearing the input. The id returned
        // by the socket becomes the bubble's tag and its key in marks.
        val id = if (group != null) socket.sendGroupMessage(group, text) else socket.sendMessage(openPeer ?: return, text)
        input.setText("")
        addMessage(id, userId, text, "Sending")
    }

    private fun signOut() {
        // Local sign-out runs in the unregister callback, so the token is still stored while push
        // unregistration runs.
        PulsePushRegistration.unregister(this) {
            tokenStore.clear()
            socket.close()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    override fun onConnected(userId: String) {
        // The parameter shadows the field, and a blank id from the socket keeps the stored one.
        if (userId.isNotBlank()) this.userId = userId
        binding.connectionStatus.text = "Connected"
        PulsePushRegistration.register(this)
    }

    override fun onDisconnected(reason: String) {
        binding.connectionStatus.text = "Disconnected: $reason"
    }

    override fun onError(message: String) {
        binding.connectionStatus.text = message
    }

    override fun onMessage(message: PulseWebSocket.IncomingMessage) {
        // Direct messages from anyone other than the open peer only refresh the chat list, and
        // only while the chats tab is showing.
        if (message.senderId == openPeer) addMessage(message.id, message.senderId, message.ciphertext, "")
        else if (chats.root.parent != null) loadChats()
    }

    override fun onGroupMessage(message: PulseWebSocket.IncomingGroupMessage) {
        // The user's own group messages are skipped because send has already drawn them.
        if (message.groupId == openGroup && message.senderId != userId) {
            addMessage(message.id, message.senderId, message.ciphertext, "")
        }
    }

    override fun onGroupUpdated(group: PulseGroup) {
        groups[group.id] = group
        group.members.forEach { names[it.id] = it.displayName ?: it.username }
        if (chats.root.parent != null) renderChats()
    }

    /**
     * The user's own removal drops the group; another member's removal only updates the members.
     */
    override fun onGroupRemoved(groupId: String, memberId: String) {
        if (memberId == userId) {
            groups.remove(groupId)
            if (openGroup == groupId) showChats()
        } else {
            // Another member's removal replaces the group with a copy whose member list no longer
            // contains that member; unknown groups are left alone.
            groups[groupId]?.let { g -> groups[groupId] = g.copy(members = g.members.filterNot { it.id == memberId }) }
        }
        if (chats.root.parent != null) renderChats()
    }

    override fun onQueued(messageId: String) = advance(messageId, "Sent")

    override fun onGroupQueued(groupId: String, messageId: String) = advance(messageId, "Sent")

    override fun onDelivered(messageId: String) = advance(messageId, "Delivered")

    /**
     * Group receipts ignore which member reported them, so the first member to receive or read a
     * message moves the mark.
     */
    override fun onGroupDelivered(groupId: String, messageId: String, userId: String) = advance(messageId, "Delivered")

    override fun onRead(messageId: String) = advance(messageId, "Read")

    override fun onGroupRead(groupId: String, messageId: String, userId: String) = advance(messageId, "Read")

    private fun callState(text: String) {
        calls.callList.text = text
    }

    /**
     * The conversation's call and video buttons: a direct chat rings the peer, a group chat starts
     * a group call.
     */
    private fun startCall(mode: String) {
        // Only one call at a time; a second tap just brings the call tab back.
        if (callId != null) {
            showTab(calls.root)
            return
        }
        val id = UUID.randomUUID().toString()
        val group = openGroup
        val peer = openPeer
        showTab(calls.root)
        // When no conversation is open, neither branch runs, and only the tab and callMode change.
        callMode = mode
        if (group != null) {
            // The engine runs before the call is announced, so the offers of those who join find it.
            callId = id
            callGroup = group
            callState("Starting group $mode call…")
            startGroupEngine { socket.sendGroupCallPacket("group_call_start", id, group, mode = mode) }
        } else if (peer != null) {
            callId = id
            callPeer = peer
            // A false return from the send leaves no call to wait for, so the state is reset right
            // away.
            if (socket.sendCallSignal(peer, id, "invite", JSONObject().put("mode", mode))) callState("Calling ${nameOf(peer)}…")
            else {
                closeCall()
                callState("Not connected; the call could not be placed")
            }
        }
    }

    override fun onCallSignal(packet: JSONObject) {
        val type = packet.optString("type")
        val id = packet.optString("callId")
        val from = packet.optString("fromUserId")
        val payload = packet.optJSONObject("payload") ?: JSONObject()
        if (type == "call_offer") {
            // A second call while one is active is answered busy.
            if (callId != null) socket.sendCallSignal(from, id, "busy")
            else showIncomingCall(from, id, payload.optString("mode", "audio"))
            return
        }
        // Signals for any other call are dropped, and so is everything while a group call is
        // active, since 1:1 signals don't apply to it.
        if (id != callId || callGroup != null) return
        when (type) {
            "call_answer" -> startEngine(caller = true) {}
            "call_ringing" -> callState("Ringing…")
            "call_signal" -> if (payload.has("sdpType") && payload.has("sdp")) {
                audioCall?.onSdp(payload.getString("sdpType"), payload.getString("sdp"))
                videoCall?.onSdp(payload.getString("sdpType"), payload.getString("sdp"))
            }
            "call_ice" -> {
                audioCall?.onIce(payload)
                videoCall?.onIce(payload)
            }
            "call_end" -> {
                closeCall()
                callState("Call ended")
            }
            "call_decline", "call_busy", "call_unavailable", "call_error" -> {
                val reason = when (type) {
                    "call_decline" -> "Call declined"
                    "call_busy" -> "${nameOf(callPeer.orEmpty())} is busy"
                    else -> packet.optString("reason").ifBlank { packet.optString("error").ifBlank { "The call could not be connected" } }
                }
                closeCall()
                callState(reason)
            }
        }
    }

    private fun showIncomingCall(from: String, id: String, mode: String) {
        // The call is recorded before the dialog is shown, so another offer during ringing is
        // answered busy.
        callId = id
        callPeer = from
        callMode = mode
        callDialog = AlertDialog.Builder(this)
            .setTitle("Incoming $mode call")
            .setMessage("${nameOf(from)} is calling")
            .setCancelable(false)
            .setNegativeButton("Decline") { _, _ ->
                socket.sendCallSignal(from, id, "decline")
                closeCall()
            }
            .setPositiveButton("Accept") { _, _ ->
                showTab(calls.root)
                // The engine is ready before the accept goes out, so the caller's offer finds it.
                startEngine(caller = false) { socket.sendCallSignal(from, id, "accept") }
            }
            .show()
    }

    /**
     * Fetches the server's TURN list, then runs start on the main thread if the call is still the
     * current one.
     */
    private fun withTurnServers(id: String, start: (List<PulseTurnIceServer>) -> Unit) {
        executor.execute {
            // A failed TURN fetch falls back to an empty list, so the call still starts.
            val turn = PulseApi.turnServers(token()).getOrDefault(emptyList())
            // If the call was ended or replaced while the fetch ran, start never runs.
            runOnUiThread { if (callId == id) start(turn) }
        }
    }

    private fun startEngine(caller: Boolean, then: () -> Unit) {
        val id = callId ?: return
        val peer = callPeer ?: return
        withTurnServers(id) { turn ->
            val onSignal = { type: String, payload: JSONObject ->
                socket.sendCallSignal(peer, id, if (type == "sdp") "call_signal" else "ice", payload)
                Unit
            }
            // State updates are moved to the main thread and dropped once this call is no longer
            // current.
            val onState = { text: String -> runOnUiThread { if (callId == id) callState(text) } }
            if (callMode == "video") {
                val engine = PulseWebRtcVideo(this, turn, onSignal, onState)
                videoCall = engine
                // Two new renderers are added below the call state, in this argument order.
                engine.attachRenderers(renderer(), renderer())
                cameraButtons(engine::setCameraEnabled, engine::switchCamera)
                engine.start(caller)
            } else {
                audioCall = PulseWebRtcAudio(this, turn, onSignal, onState).also { it.start(caller) }
            }
            // then runs only after the engine has started, which for an incoming call means after
            // the accept is sent.
            then()
        }
    }

    private fun startGroupEngine(then: () -> Unit) {
        val id = callId ?: return
        val group = callGroup ?: return
        withTurnServers(id) { turn ->
            val engine = PulseWebRtcGroup(this, callMode == "video", turn,
                { user, payload -> socket.sendGroupCallPacket("group_call_signal", id, group, toUserId = user, payload = payload) },
                { user, text -> runOnUiThread { if (callId == id) callState(if (user.isBlank()) text else "${nameOf(user)}: $text") } }
            )
            groupCall = engine
            engine.start()
            if (callMode == "video") {
                engine.attachLocal(renderer())
                cameraButtons(engine::setCameraEnabled, engine::switchCamera)
            }
            then()
        }
    }

    override fun onGroupCallSignal(packet: JSONObject) {
        val type = packet.optString("type")
        val id = packet.optString("callId")
        val group = packet.optString("groupId")
        if (type == "group_call_invite") {
            // An invite that arrives during another call is ignored, with no busy reply.
            if (callId == null) showIncomingGroupCall(id, group, packet.optString("mode", "audio"))
            return
        }
        if (id != callId) return
        val engine = groupCall
        when (type) {
            "group_call_created" -> callState("Group call started; waiting for members")
            "group_call_joined" -> callState("Joined the group call")
            "group_call_participant_joined" -> {
                val member = packet.optString("userId")
                engine?.addPeer(member, true)
                attachRemote(member)
                callState("${nameOf(member)} joined")
            }
            "group_call_signal" -> {
                val from = packet.optString("fromUserId")
                engine?.onSignal(from, packet.optJSONObject("payload") ?: JSONObject())
                // A member may first appear through a signal and not a join packet, so a renderer
                // is ensured here too.
                attachRemote(from)
            }
            "group_call_participant_left" -> {
                val member = packet.optString("userId")
                engine?.removePeer(member)
                // The departed member's renderer is taken out of both the layout and callViews, so
                // closeCall does not remove it twice.
                remoteRenderers.remove(member)?.let { calls.callsRoot.removeView(it); callViews.remove(it) }
                callState("${nameOf(member)} left")
            }
            "group_call_ended", "group_call_error" -> {
                closeCall()
                callState(packet.optString("error").ifBlank { "Group call ended" })
            }
        }
    }

    private fun showIncomingGroupCall(id: String, group: String, mode: String) {
        callId = id
        callGroup = group
        callMode = mode
        callDialog = AlertDialog.Builder(this)
            .setTitle("Incoming group $mode call")
            .setMessage("${groups[group]?.name ?: "A group"} is calling")
            .setCancelable(false)
            .setNegativeButton("Decline") { _, _ -> closeCall() }
            .setPositiveButton("Accept") { _, _ ->
                showTab(calls.root)
                startGroupEngine { socket.sendGroupCallPacket("group_call_join", id, group) }
            }
            .show()
    }

    /**
     * A video group call shows each remote member in a renderer of their own.
     */
    private fun attachRemote(member: String) {
        val engine = groupCall ?: return
        // Each member gets at most one renderer, and only in video calls.
        if (callMode != "video" || member.isBlank() || remoteRenderers.containsKey(member)) return
        val view = renderer()
        remoteRenderers[member] = view
        engine.attachRemote(member, view)
    }

    private fun renderer(): SurfaceViewRenderer = SurfaceViewRenderer(this).also { view ->
        addCallView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160)))
    }

    /**
     * Call views stand in order right below the call's state text.
     */
    private fun addCallView(view: View, params: ViewGroup.LayoutParams) {
        // The insert index is the position of callList, plus one, plus the number of call views
        // already added. With callList at index 2 and two views already present, the new view goes
        // to index 5, after them.
        calls.callsRoot.addView(view, calls.callsRoot.indexOfChild(calls.callList) + 1 + callViews.size, params)
        callViews += view
    }

    private fun cameraButtons(setCameraEnabled: (Boolean) -> Unit, switchCamera: () -> Unit) {
        // The camera state is local to the buttons of this call, so each call starts with the
        // camera on.
        var cameraOn = true
        callButton("Camera off") { button ->
            cameraOn = !cameraOn
            setCameraEnabled(cameraOn)
            button.text = if (cameraOn) "Camera off" else "Camera on"
        }
        callButton("Switch camera") { switchCamera() }
    }

    private fun callButton(label: String, onClick: (Button) -> Unit) {
        val button = Button(this).apply { text = label; isAllCaps = false }
        button.setOnClickListener { onClick(button) }
        addCallView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun endCall() {
        // Without a call this does nothing. Otherwise the other side is told first, then the local
        // state is reset.
        val id = callId ?: return
        val group = callGroup
        val peer = callPeer
        if (group != null) socket.sendGroupCallPacket("group_call_leave", id, group)
        else if (peer != null) socket.sendCallSignal(peer, id, "end")
        closeCall()
        callState("Call ended")
    }

    private fun closeCall() {
        // Running this without a call is harmless, because every release is null-guarded and the
        // reset values match a fresh start.
        audioCall?.close()
        videoCall?.close()
        groupCall?.close()
        callDialog?.dismiss()
        callViews.forEach(calls.callsRoot::removeView)
        callViews.clear()
        remoteRenderers.clear()
        audioCall = null
        videoCall = null
        groupCall = null
        callDialog = null
        callId = null
        callPeer = null
        callGroup = null
        muted = false
        speaker = true
        // The labels are reset to agree with muted = false and speaker = true.
        calls.muteCall.text = "Mute"
        calls.speakerCall.text = "Speaker off"
    }

    override fun onDestroy() {
        // The call is released before the socket closes. shutdownNow then interrupts background
        // work still running and discards requests that have not started.
        closeCall()
        socket.close()
        executor.shutdownNow()
        super.onDestroy()
    }
}
