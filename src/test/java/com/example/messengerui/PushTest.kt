/*
 * Drives PulseFirebaseMessagingService the way the push host would, by calling onNewToken and
 * onMessageReceived directly on a Robolectric-built instance. It then checks the effects against
 * the server replacement, the log and the shadow NotificationManager. Each test signs a user in
 * first through ServerTest. Clearing TokenStore partway through a test checks what the service
 * does once the user is signed out.
 */
package com.example.messengerui

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest : ServerTest() {
    // Created the way the system creates it; the push itself is the host's direct call.
    private val service = Robolectric.buildService(PulseFirebaseMessagingService::class.java).create().get()
    /**
     * A getter, so each read takes a fresh shadow of the manager rather than one captured when the
     * test was built.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data.toMap()).build())

    /**
     * expiresAt is absolute: the current time plus expiresIn ms. So -1_000 gives a moment one
     * second in the past, and 150_000 gives one two and a half minutes ahead.
     */
    private fun incomingCall(callId: String, mode: String, expiresIn: Long) =
        push("type" to "incoming_call", "callId" to callId, "fromUserId" to "caller", "mode" to mode,
            "expiresAt" to (System.currentTimeMillis() + expiresIn).toString())

    @Test
    fun tokenRefreshRegistersTheDevice() {
        val userId = signIn("kate")
        service.onNewToken("fcm-token-1")
        waitFor("the device in the registry") { server.devices(userId).values.contains("fcm-token-1") }

        TokenStore(context).clear()
        service.onNewToken("fcm-token-2")
        // No wait condition can detect an absence, so a fixed pause gives any registration from
        // the signed-out refresh time to reach the server before the registry is checked.
        Thread.sleep(300)
        assertEquals(listOf("fcm-token-1"), server.devices(userId).values.toList())
    }

    @Test
    fun registerWithoutAGivenTokenEndsInTheFailureBranch() {
        signIn("liam")
        PulsePushRegistration.register(context)
        waitFor("the failure branch") { ShadowLog.getLogsForTag("PulseFCM").any { it.msg.startsWith("FCM token unavailable") } }
    }

    @Test
    fun incomingCallPushShowsANotificationUntilCancelled() {
        signIn("mia")
        incomingCall("call-1", "video", 60_000)
        // The notification is looked up with the call id as its tag and 1 as its id.
        val notification = notifications.getNotification("call-1", 1)
        assertEquals("Incoming video call", shadowOf(notification).contentTitle)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)

        TokenStore(context).clear()
        push("type" to "call_cancelled", "callId" to "call-1")
        assertNull(notifications.getNotification("call-1", 1))
    }

    @Test
    fun invalidCallPushesShowNothing() {
        signIn("noah")
        incomingCall("late", "audio", -1_000)
        incomingCall("early", "audio", 150_000)
        incomingCall("screen", "screen", 60_000)
        TokenStore(context).clear()
        incomingCall("signed-out", "audio", 60_000)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
