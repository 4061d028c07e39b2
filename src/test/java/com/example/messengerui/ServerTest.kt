package com.example.messengerui

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.pulseserver.PulseServer
import com.google.firebase.FirebaseApp
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the server replacement for each test and does the host's part of start-up (FirebaseApp),
 * with helpers to wait on the main looper and to find views made in code.
 */
abstract class ServerTest {
    lateinit var server: PulseServer
    val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = PulseServer().start()
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
    }

    @After
    fun stopServer() = server.close()

    /** Signs a new user in as the app's own user and returns the user id. */
    fun signIn(username: String): String {
        val id = server.createUser(username, "password123", "$username@example.com")
        TokenStore(context).save(server.issueToken(id), id, username, null)
        return id
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** The dialog last shown, once its show listener (which installs the button handlers) has run. */
    fun latestDialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun waitForDialog(text: String): AlertDialog {
        waitFor("a dialog showing \"$text\"") { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.window!!.decorView.hasText(text) } == true }
        return latestDialog()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun trustServer() {
            PulseServer.writeTrustStore()
        }

        fun View.views(): List<View> =
            if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).views() } else listOf(this)

        fun View.field(hint: String): EditText = views().filterIsInstance<EditText>().first { it.hint?.toString() == hint }

        fun View.button(text: String): Button = views().filterIsInstance<Button>().first { it.text.toString() == text }

        fun View.hasText(text: String) = views().any { it is TextView && it.text.toString().contains(text) }
    }
}

/**
 * Another user's client: a plain socket to the server that collects the packets it gets.
 */
class PeerClient(token: String) : WebSocketListener() {
    private val packets = LinkedBlockingQueue<JSONObject>()
    private val socket: WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url("wss://msg.pulse.example/ws?token=$token").build(), this
    )

    init {
        next("connected")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        packets.add(JSONObject(text))
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        packets.add(JSONObject().put("type", "failure").put("error", t.toString()))
    }

    fun send(packet: JSONObject) = check(socket.send(packet.toString()))

    /** Hands every packet that has come to [handle]. */
    fun drain(handle: (JSONObject) -> Unit) {
        while (true) handle(packets.poll() ?: return)
    }

    /** The next packet of that type; packets of other types before it are dropped. */
    fun next(type: String): JSONObject {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val packet = packets.poll(10, TimeUnit.MILLISECONDS)
            if (packet?.optString("type") == type) return packet
            check(System.currentTimeMillis() < end) { "No $type packet came" }
        }
    }

    fun close() = socket.close(1000, "done")
}
