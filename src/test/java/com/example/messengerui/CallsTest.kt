/*
 * Robolectric tests for the calls screen of MainActivity: outgoing and incoming 1:1 audio and
 * video calls, decline and busy, a three-way group call, and the WebRTC engines used on their own.
 * The other side of each call is a PeerClient socket driving its own PulseWebRtcAudio,
 * PulseWebRtcVideo or PulseWebRtcGroup engine. Polling loops drain that socket's packets into the
 * engine and stop once both sides report the expected state. Results are read from the call-list
 * text, from recorded engine states, and from the activity's private fields through reflection.
 */
package com.example.messengerui

import android.media.AudioManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.webrtc.MediaStreamTrack
import org.webrtc.SurfaceViewRenderer

@RunWith(RobolectricTestRunner::class)
class CallsTest : ServerTest() {
    private val main = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = main.get()
    /**
     * Every socket opened by peer() is closed after each test, whatever its outcome.
     */
    private val peers = mutableListOf<PeerClient>()
    /**
     * Set by openApp(). The two engine-only tests never open the activity, so closeAll destroys it
     * only when this was set.
     */
    private lateinit var me: String

    @After
    fun closeAll() {
        peers.forEach(PeerClient::close)
        if (::me.isInitialized) main.destroy()
    }

    /**
     * Creates a server user and connects a socket with a token issued for it. The socket is
     * registered for closing.
     */
    private fun peer(username: String): Pair<String, PeerClient> {
        val id = server.createUser(username, "password123", "$username@example.com")
        return id to PeerClient(server.issueToken(id)).also(peers::add)
    }

    private fun view(id: Int): View = activity.findViewById(id)

    /**
     * The call-list TextView serves as the call status line, e.g. "Call ended".
     */
    private fun callText() = activity.findViewById<TextView>(R.id.callList).text.toString()

    /** Every text the calls tab shows from now on. */
    private fun recordCallTexts(): List<String> = mutableListOf<String>().also { texts ->
        activity.findViewById<TextView>(R.id.callList).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { texts += s.toString() }
        })
    }

    /**
     * Reads a private field by name. getDeclaredField finds only fields declared in the object's
     * own class and throws if the name is absent.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    private fun openApp(): MainActivity {
        me = signIn("ann")
        main.setup()
        waitFor("connected") { activity.findViewById<TextView>(R.id.connectionStatus).text.toString() == "Connected" }
        return activity
    }

    private fun openChat(name: String) {
        view(R.id.navContacts).performClick()
        waitFor("contacts") { (view(R.id.contactList) as LinearLayout).childCount > 0 }
        val list = view(R.id.contactList) as LinearLayout
        // Picks the first contact row showing the name; it throws if no row matches.
        List(list.childCount, list::getChildAt).first { it.hasText(name) }.performClick()
    }

    /** The other side of a 1:1 call: its socket and its own engine, joined the way the app joins them. */
    private inner class Callee(val client: PeerClient, val callId: String) {
        /**
         * Each state text reported by the engine, plus "ended" once call_end arrives.
         */
        val states = mutableListOf<String>()
        var audio: PulseWebRtcAudio? = null
        var video: PulseWebRtcVideo? = null

        /**
         * Every packet goes to the app user and carries this call's id.
         */
        fun signal(type: String, payload: JSONObject = JSONObject()) = client.send(JSONObject()
            .put("type", type).put("toUserId", me).put("callId", callId).put("payload", payload))

        fun start(video: Boolean, caller: Boolean) {
            // The engine's "sdp" signals travel as call_signal and every other kind as call_ice,
            // mirroring the handling in relayUntil.
            val onSignal = { type: String, payload: JSONObject -> signal(if (type == "sdp") "call_signal" else "call_ice", payload) }
            // Renderers are attached before start, so the video engine has its surfaces when the
            // call begins.
            if (video) this.video = PulseWebRtcVideo(context, emptyList(), onSignal) { states += it }.also {
                it.attachRenderers(SurfaceViewRenderer(context), SurfaceViewRenderer(context))
                it.start(caller)
            } else audio = PulseWebRtcAudio(context, emptyList(), onSignal) { states += it }.also { it.start(caller) }
        }

        /**
         * On each poll, drains all pending packets into whichever engine exists (the other is null
         * and skipped), then checks done. call_end closes the engine and records "ended".
         */
        fun relayUntil(what: String, done: () -> Boolean) = waitFor(what) {
            client.drain { packet ->
                val payload = packet.optJSONObject("payload") ?: JSONObject()
                when (packet.getString("type")) {
                    "call_signal" -> {
                        audio?.onSdp(payload.getString("sdpType"), payload.getString("sdp"))
                        video?.onSdp(payload.getString("sdpType"), payload.getString("sdp"))
                    }
                    "call_ice" -> { audio?.onIce(payload); video?.onIce(payload) }
                    "call_end" -> { audio?.close(); video?.close(); states += "ended" }
                }
            }
            done()
        }
    }

    /**
     * Expects the next call_offer to come from the app user in the given mode. It then starts a
     * non-caller engine and accepts with call_answer, in that order.
     */
    private fun answer(client: PeerClient, video: Boolean): Callee {
        val offer = client.next("call_offer")
        assertEquals(me, offer.getString("fromUserId"))
        assertEquals(if (video) "video" else "audio", offer.getJSONObject("payload").getString("mode"))
        return Callee(client, offer.getString("callId")).apply {
            start(video, caller = false)
            signal("call_answer")
        }
    }

    @Test
    fun outgoingAudioCallConnectsAndEnds() {
        openApp()
        val (_, ben) = peer("ben")
        openChat("ben")
        view(R.id.call).performClick()
        val callee = answer(ben, video = false)
        callee.relayUntil("both connected") { callText() == "Connected — audio active" && "Connected — audio active" in callee.states }

        // The activity's private audio engine, read so the mute can be checked on its local track.
        val engine = activity.field("audioCall")!!
        view(R.id.muteCall).performClick()
        // Mute must disable the local audio track itself, not just the button.
        assertFalse((engine.field("localAudio") as MediaStreamTrack).enabled())
        view(R.id.speakerCall).performClick()
        // After one click on the speaker button the speakerphone is off.
        assertFalse(context.getSystemService(AudioManager::class.java).isSpeakerphoneOn)

        view(R.id.endCall).performClick()
        callee.relayUntil("the other side closed") { "ended" in callee.states }
        assertEquals("Call ended", callText())
        // Ending the call clears the activity's engine reference.
        assertNull(activity.field("audioCall"))
    }

    @Test
    fun incomingAudioCallIsAcceptedAndEndedByTheCaller() {
        openApp()
        val (_, ben) = peer("ben")
        // The same helper plays the caller here, with a call id chosen by the test.
        val caller = Callee(ben, "call-1")
        caller.signal("call_offer", JSONObject().put("mode", "audio"))
        val dialog = waitForDialog("Incoming audio call")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting in the dialog sends call_answer; only then does the test side start as the
        // offering caller.
        ben.next("call_answer")
        caller.start(video = false, caller = true)
        caller.relayUntil("both connected") { callText() == "Connected — audio active" && "Connected — audio active" in caller.states }

        caller.signal("call_end")
        waitFor("the call closed") { callText() == "Call ended" }
        assertNull(activity.field("audioCall"))
    }

    @Test
    fun videoCallShowsRenderersAndControlsTheCamera() {
        openApp()
        val (_, ben) = peer("ben")
        openChat("ben")
        view(R.id.video).performClick()
        val callee = answer(ben, video = true)
        callee.relayUntil("both connected") { callText() == "Connected — video active" && "Connected — video active" in callee.states }
        val root = view(R.id.callsRoot)
        // A connected video call shows exactly two renderers in the calls view.
        assertEquals(2, root.views().count { it is SurfaceViewRenderer })

        val engine = activity.field("videoCall")!!
        // Camera off disables the local video track and flips the button label to "Camera on".
        root.button("Camera off").performClick()
        assertFalse((engine.field("localVideo") as MediaStreamTrack).enabled())
        assertTrue(root.views().any { it.hasText("Camera on") })
        root.button("Switch camera").performClick()
        // One switch from the default camera leaves the rear one active.
        assertEquals("Rear camera active", callText())

        callee.signal("call_end")
        waitFor("the call closed") { callText() == "Call ended" }
        // After the call ends, the renderers and the camera controls are removed.
        assertTrue(root.views().none { it is SurfaceViewRenderer || it.hasText("Switch camera") })
    }

    @Test
    fun declinedAndBusyCallsEndTheAttempt() {
        openApp()
        val (_, ben) = peer("ben")
        openChat("ben")
        view(R.id.call).performClick()
        // A decline for the offered call id ends the attempt with "Call declined".
        Callee(ben, ben.next("call_offer").getString("callId")).signal("call_decline")
        waitFor("declined") { callText() == "Call declined" }

        view(R.id.navChats).performClick()
        openChat("ben")
        view(R.id.call).performClick()
        Callee(ben, ben.next("call_offer").getString("callId")).signal("call_busy")
        // The busy text names the callee: "ben is busy".
        waitFor("busy") { callText() == "ben is busy" }

        // While a call rings, another caller is told the user is busy.
        view(R.id.navChats).performClick()
        openChat("ben")
        // This third call is left ringing and unanswered, so the app is busy when cat's offer
        // arrives.
        view(R.id.call).performClick()
        val (_, cat) = peer("cat")
        Callee(cat, "call-2").signal("call_offer", JSONObject().put("mode", "audio"))
        // The busy reply echoes the offer's call id, here "call-2".
        assertEquals("call-2", cat.next("call_busy").getString("callId"))
    }

    /** A group member's own client and engine, joined the way the app joins them. */
    private inner class Member(val id: String, val client: PeerClient) {
        /**
         * The latest state text for each remote user id.
         */
        val states = mutableMapOf<String, String>()
        lateinit var engine: PulseWebRtcGroup
        /**
         * Set only in join(); send() reads callId and groupId, so calling it before join() throws.
         */
        lateinit var callId: String
        lateinit var groupId: String

        fun join() {
            // Takes the call and group ids from the invite, builds and starts the engine, and only
            // then announces the join.
            val invite = client.next("group_call_invite")
            callId = invite.getString("callId")
            groupId = invite.getString("groupId")
            // The engine's per-peer signals go to one user as group_call_signal.
            engine = PulseWebRtcGroup(context, false, emptyList(), { to, payload -> send("group_call_signal", to, payload) }) { user, text -> states[user] = text }
            engine.start()
            send("group_call_join")
        }

        fun send(type: String, to: String? = null, payload: JSONObject? = null) = client.send(JSONObject()
            .put("type", type).put("callId", callId).put("groupId", groupId).put("toUserId", to).put("payload", payload))

        /**
         * Maps server packets onto the engine: a newcomer is added as a peer, signals go to the
         * sender's connection, a leaver is removed. Other types are ignored.
         */
        fun handle(packet: JSONObject) = when (packet.getString("type")) {
            "group_call_participant_joined" -> engine.addPeer(packet.getString("userId"), true)
            "group_call_signal" -> engine.onSignal(packet.getString("fromUserId"), packet.getJSONObject("payload"))
            "group_call_participant_left" -> engine.removePeer(packet.getString("userId"))
            else -> Unit
        }
    }

    @Test
    fun groupCallConnectsEachPairAndDropsWhoLeaves() {
        openApp()
        val hank = peer("hank").let { (id, client) -> Member(id, client) }
        val ivy = peer("ivy").let { (id, client) -> Member(id, client) }
        // The group is created with the app user's token, so the app user is a member along with
        // hank and ivy.
        PulseApi.createGroup(TokenStore(context).token()!!, "Trio", listOf(hank.id, ivy.id)).getOrThrow()
        waitFor("the group row") { activity.findViewById<LinearLayout>(R.id.chatList).hasText("Trio") }
        // The new group is the only chat, so its row is the first child.
        activity.findViewById<LinearLayout>(R.id.chatList).getChildAt(0).performClick()
        view(R.id.call).performClick()
        // Recording starts after the call begins, so it only catches texts from this call.
        val texts = recordCallTexts()

        hank.join()
        ivy.join()
        // Each poll drains both members' sockets. The wait ends only when all three pairs report
        // CONNECTED on both of their sides.
        waitFor("every pair connected") {
            hank.client.drain(hank::handle)
            ivy.client.drain(ivy::handle)
            texts.containsAll(listOf("hank: CONNECTED", "ivy: CONNECTED")) &&
                hank.states[me] == "CONNECTED" && hank.states[ivy.id] == "CONNECTED" &&
                ivy.states[me] == "CONNECTED" && ivy.states[hank.id] == "CONNECTED"
        }

        // Only the server is told. Ivy's engine is not closed here, and the check is what the app
        // and hank do with the leave.
        ivy.send("group_call_leave")
        waitFor("ivy removed") { hank.client.drain(hank::handle); callText() == "ivy left" && hank.states[ivy.id] == "CLOSED" }
        view(R.id.endCall).performClick()
        // Ending the call from the app must close hank's connection to the app user.
        waitFor("the app removed") { hank.client.drain(hank::handle); hank.states[me] == "CLOSED" }
        assertNull(activity.field("groupCall"))
    }

    @Test
    fun enginesQueueEarlyIceAndAnswerOnlyOffers() {
        // Two audio engines wired only through these lists, with no app or server in between.
        val callerSignals = mutableListOf<JSONObject>()
        val calleeSignals = mutableListOf<JSONObject>()
        val calleeStates = mutableListOf<String>()
        val caller = PulseWebRtcAudio(context, emptyList(), { _, payload -> callerSignals += payload }) {}
        val callee = PulseWebRtcAudio(context, emptyList(), { _, payload -> calleeSignals += payload }) { calleeStates += it }
        caller.start(true)
        callee.start(false)
        // The caller's first two signals must be its offer and then an ICE candidate.
        // Destructuring fails if fewer than two were sent.
        val (offer, candidate) = callerSignals
        // The candidate comes before the offer: it must wait for the remote description.
        callee.onIce(candidate)
        callee.onSdp(offer.getString("sdpType"), offer.getString("sdp"))
        // The callee answers the offer at once, and the candidate queued earlier does not stop it
        // from connecting.
        assertEquals("answer", calleeSignals.first().getString("sdpType"))
        assertTrue("Connected — audio active" in calleeStates)

        caller.onSdp("answer", calleeSignals.first().getString("sdp"))
        // Receiving an answer produces no further SDP, so the only SDP signal the caller sends is
        // its offer.
        assertEquals(1, callerSignals.count { it.has("sdpType") })
    }

    @Test
    fun groupEngineKeepsAtMostThreePeers() {
        val offers = mutableListOf<String>()
        // Records which peers were sent an offer; all other signals are ignored.
        val group = PulseWebRtcGroup(context, false, emptyList(), { user, payload -> if (payload.optString("sdpType") == "offer") offers += user }) { _, _ -> }
        group.start()
        listOf("a", "b", "c", "d").forEach { group.addPeer(it, true) }
        // Of four peers added as initiator, only the first three get an offer; "d" is refused.
        assertEquals(listOf("a", "b", "c"), offers)
    }
}
