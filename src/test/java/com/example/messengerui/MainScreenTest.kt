/*
 * Robolectric tests for MainActivity against the ServerTest server: the tabs, the chat list and
 * search, direct and group messages with their Sending, Sent, Delivered and Read marks, malformed
 * server packets, sending while disconnected, the About screen, and sign-out. Other users are
 * PeerClient sockets that send raw packets and read what the server forwards to them. The app's
 * state is read from the rows and bubbles it builds. Every test stores a session with signIn
 * before open(), so the activity starts signed in and waits until it shows Connected.
 */
package com.example.messengerui

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : ServerTest() {
    private val main = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = main.get()
    private val peers = mutableListOf<PeerClient>()

    @After
    fun closeAll() {
        peers.forEach(PeerClient::close)
        // Every test calls open(), so the activity has been set up by the time it is destroyed.
        main.destroy()
    }

    private fun peer(username: String): Pair<String, PeerClient> {
        val id = server.createUser(username, "password123", "$username@example.com")
        return id to PeerClient(server.issueToken(id)).also(peers::add)
    }

    private fun open(): MainActivity {
        main.setup()
        waitFor("connected") { status() == "Connected" }
        return activity
    }

    private fun status() = activity.findViewById<TextView>(R.id.connectionStatus).text.toString()

    private fun view(id: Int): View? = activity.findViewById(id)

    /**
     * Returns an empty list when the view is absent; a view that is not a LinearLayout throws.
     */
    private fun rows(list: Int): List<View> = view(list)?.let { it as LinearLayout; List(it.childCount, it::getChildAt) }.orEmpty()

    private fun row(list: Int, text: String) = rows(list).first { it.hasText(text) }

    /** The texts of the open conversation's bubbles, oldest first. */
    private fun bubbles(): List<String> = rows(R.id.messages).map { (it as LinearLayout).views().filterIsInstance<TextView>().joinToString(" | ") { v -> v.text } }

    private fun send(text: String) {
        activity.findViewById<EditText>(R.id.messageInput).setText(text)
        view(R.id.send)!!.performClick()
    }

    /**
     * Sends a direct message straight over the socket. The text goes unchanged in the ciphertext
     * field.
     */
    private fun directMessage(from: PeerClient, to: String, id: String, text: String, timestamp: Long) =
        from.send(JSONObject().put("type", "message").put("id", id).put("receiverId", to).put("ciphertext", text).put("timestamp", timestamp))

    @Test
    fun everyTabOpens() {
        signIn("olga")
        open()
        assertTrue(view(R.id.chatsTitle)!!.isShown)
        // Each pair is a tab button and a view that must be shown after clicking it.
        listOf(R.id.navStatus to R.id.statusTitle, R.id.navCalls to R.id.callsTitle, R.id.navContacts to R.id.contactList,
            R.id.navSettings to R.id.signOut, R.id.navChats to R.id.chatList).forEach { (tab, content) ->
            view(tab)!!.performClick()
            assertTrue(view(content)!!.isShown)
        }
    }

    @Test
    fun chatListShowsConversationsAndSearchNarrowsIt() {
        val me = signIn("paula")
        val (_, uma) = peer("uma")
        val (_, victor) = peer("victor")
        directMessage(uma, me, "u1", "Hello from Uma", 1_000)
        directMessage(victor, me, "v1", "Hello from Victor", 2_000)
        // Waits for the server's queued acknowledgement of victor's message before the app
        // connects.
        victor.next("queued")
        open()
        waitFor("two chats") { rows(R.id.chatList).size == 2 }
        // Victor's one unread message shows as "(1)" on his row.
        assertTrue(row(R.id.chatList, "victor").hasText("(1)"))
        assertTrue(row(R.id.chatList, "uma").hasText("Hello from Uma"))

        // "VIC" still matches "victor", so the search ignores case.
        activity.findViewById<EditText>(R.id.searchBox).setText("VIC")
        view(R.id.searchButton)!!.performClick()
        assertEquals(1, rows(R.id.chatList).size)
        assertTrue(rows(R.id.chatList)[0].hasText("victor"))
    }

    @Test
    fun directMessagesFlowBothWaysWithMarks() {
        val me = signIn("quinn")
        val (rayId, ray) = peer("ray")
        // Sent in reverse order: the history shows them by timestamp.
        directMessage(ray, me, "r2", "second", 2_000)
        directMessage(ray, me, "r1", "first", 1_000)
        ray.next("queued")
        open()
        view(R.id.navContacts)!!.performClick()
        waitFor("contacts") { rows(R.id.contactList).isNotEmpty() }
        row(R.id.contactList, "ray").performClick()
        waitFor("history") { bubbles().size == 2 }
        assertEquals(listOf("first", "second"), bubbles())
        assertEquals("ray", activity.findViewById<TextView>(R.id.contactName).text.toString())
        // Opening the conversation sends ray a read receipt.
        ray.next("read")

        // A blank text is not sent: no bubble is added.
        send("   ")
        assertEquals(2, bubbles().size)
        send("Hi Ray")
        assertEquals("Hi Ray | Sending", bubbles().last())
        assertEquals("Hi Ray", ray.next("message").getJSONObject("message").getString("ciphertext"))
        waitFor("delivered") { bubbles().last() == "Hi Ray | Delivered" }
        // Ray fetching the history with his own token is what turns the mark to Read.
        PulseApi.directHistory(server.issueToken(rayId), me)
        waitFor("read") { bubbles().last() == "Hi Ray | Read" }

        // A timestamp of now places the live message after the older history.
        directMessage(ray, me, "r3", "live", System.currentTimeMillis())
        waitFor("the live message") { bubbles().last() == "live" }
        view(R.id.back)!!.performClick()
        assertTrue(view(R.id.chatList)!!.isShown)
    }

    @Test
    fun incompleteServerPacketsAreReportedAndReadingGoesOn() {
        // Each packet lacks one field: the message has no timestamp, the group message no
        // ciphertext, the group member no id. The status is blanked before each push so the wait
        // sees a fresh report, and a valid message afterwards must still be read.
        val me = signIn("zoe")
        val (amyId, amy) = peer("amy")
        open()
        listOf(
            JSONObject().put("type", "message").put("message", JSONObject().put("id", "m1").put("senderId", amyId).put("receiverId", me).put("ciphertext", "no time")),
            JSONObject().put("type", "group_message").put("message", JSONObject().put("id", "m2").put("groupId", "g").put("senderId", amyId).put("timestamp", 1L)),
            JSONObject().put("type", "group_updated").put("group", JSONObject().put("id", "g").put("name", "G").put("members", JSONArray().put(JSONObject().put("username", "amy"))))
        ).forEach { packet ->
            activity.findViewById<TextView>(R.id.connectionStatus).text = ""
            server.push(me, packet)
            waitFor("the error for ${packet.getString("type")}") { status() == "Invalid server message" }
        }
        directMessage(amy, me, "a1", "still read", System.currentTimeMillis())
        waitFor("amy's chat") { rows(R.id.chatList).any { it.hasText("still read") } }
    }

    @Test
    fun textSentWhileDisconnectedGoesOutInOrder() {
        val me = signIn("sara")
        val (tinaId, tina) = peer("tina")
        directMessage(tina, me, "t1", "ping", 1_000)
        open()
        waitFor("chat") { rows(R.id.chatList).isNotEmpty() }
        row(R.id.chatList, "tina").performClick()
        waitFor("history") { bubbles().size == 1 }

        // A server restart drops both sockets; the server keeps its data.
        server.close()
        waitFor("disconnected") { status().startsWith("Disconnected") }
        server.start()
        // Both texts are typed while the socket is down, so both stay at Sending until the
        // reconnect.
        send("one")
        send("two")
        assertEquals(listOf("one | Sending", "two | Sending"), bubbles().drop(1))
        waitFor("both sent") { bubbles().drop(1) == listOf("one | Sent", "two | Sent") }
        assertEquals("Connected", status())
        // Tina's old socket was dropped by the restart, so a new one receives the queued messages,
        // in the order they were typed.
        val back = PeerClient(server.issueToken(tinaId)).also(peers::add)
        assertEquals("one", back.next("message").getJSONObject("message").getString("ciphertext"))
        assertEquals("two", back.next("message").getJSONObject("message").getString("ciphertext"))
        waitFor("both delivered") { bubbles().drop(1) == listOf("one | Delivered", "two | Delivered") }
    }

    @Test
    fun groupsCreatedFromContactsCarryMessagesBothWays() {
        val me = signIn("uri")
        val (vicId, vic) = peer("vic")
        peer("wes")
        open()
        view(R.id.navContacts)!!.performClick()
        view(R.id.newGroup)!!.performClick()
        val dialog = waitForDialog("New group")
        val form = dialog.window!!.decorView
        form.field("Group name").setText("Team")
        // Only vic is ticked, so wes stays out of the group.
        form.views().filterIsInstance<CheckBox>().first { it.text == "vic" }.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Vic learns of the group through group_created, which gives the id used below.
        val groupId = vic.next("group_created").getJSONObject("group").getString("id")

        view(R.id.navChats)!!.performClick()
        waitFor("the group row") { rows(R.id.chatList).any { it.hasText("Team") } }
        // Two members: the creator and vic.
        assertTrue(row(R.id.chatList, "Team").hasText("2 members"))
        // The history, held back until it holds the message, is shown after its delivery.
        server.historyDelay = 500
        row(R.id.chatList, "Team").performClick()
        send("Hello team")
        assertEquals("Hello team", vic.next("group_message").getJSONObject("message").getString("ciphertext"))
        // One second is longer than the 500 ms history delay, so the delayed history has arrived
        // before the marks are checked.
        Thread.sleep(1000)
        waitFor("delivered") { bubbles().last() == "Hello team | Delivered" }
        // Vic fetching the group history with his own token turns the mark to Read.
        PulseApi.groupHistory(server.issueToken(vicId), groupId)
        waitFor("read") { bubbles().last() == "Hello team | Read" }
        vic.send(JSONObject().put("type", "group_message").put("id", "g1").put("groupId", groupId).put("ciphertext", "Hi uri").put("timestamp", System.currentTimeMillis()))
        // A received group message is shown with the sender's name in front.
        waitFor("vic's message") { bubbles().last() == "vic: Hi uri" }

        // Another member's removal updates the members; the user's own removal drops the group.
        view(R.id.back)!!.performClick()
        server.removeGroupMember(groupId, vicId)
        // With vic removed, only the app user is left: "1 members".
        waitFor("one member") { rows(R.id.chatList).any { it.hasText("1 members") } }
        server.removeGroupMember(groupId, me)
        waitFor("the group gone") { rows(R.id.chatList).none { it.hasText("Team") } }
    }

    @Test
    fun aboutOpensFromSettingsAndCloses() {
        signIn("xena")
        open()
        view(R.id.navSettings)!!.performClick()
        view(R.id.about)!!.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component?.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        // The About screen shows the app's version name and code.
        assertTrue(about.window.decorView.hasText("1.21.1 (40)"))
        about.findViewById<View>(R.id.aboutBack).performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun signOutUnregistersTheDevice() {
        val me = signIn("yuri")
        PulsePushRegistration.register(context, "fcm-yuri")
        // The push token must reach the server before sign-out, so that the unregistering can be
        // checked.
        waitFor("device registered") { server.devices(me).isNotEmpty() }
        open()
        view(R.id.navSettings)!!.performClick()
        view(R.id.signOut)!!.performClick()
        waitFor("LoginActivity") { shadowOf(activity).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        // Signing out removes the device on the server, clears the stored session and finishes the
        // activity.
        assertTrue(server.devices(me).isEmpty())
        assertFalse(TokenStore(context).isLoggedIn())
        assertTrue(activity.isFinishing)
    }
}
