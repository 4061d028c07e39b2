/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is passed to
 * PulsePushRegistration, and data messages are routed by their "type" key. A call cancellation
 * dismisses the matching call notification. An incoming call shows a notification only when there
 * is a logged-in session and the payload is valid. Other types are ignored.
 */
package com.example.messengerui

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PulseFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PulsePushRegistration.register(this, token)
        Log.i("PulseFCM", "FCM token refresh processed")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        when (data["type"]) {
            "call_cancelled" -> {
                val callId = data["callId"].orEmpty()
                if (callId.isNotBlank() && callId.length <= 80) {
                    PulseIncomingCallNotification.cancel(applicationContext, callId)
                    Log.i("PulseFCM", "Call cancellation notification processed")
                }
            }
            "incoming_call" -> {
                // Checked first, so no call notification appears without a session.
                if (!TokenStore(applicationContext).isLoggedIn()) return
                val callId = data["callId"].orEmpty()
                val from = data["fromUserId"].orEmpty()
                val mode = data["mode"].orEmpty()
                // A missing or non-numeric expiresAt ends handling silently.
                val expiresAt = data["expiresAt"]?.toLongOrNull() ?: return
                val now = System.currentTimeMillis()
                // Example: with now at 1,000,000 ms, expiresAt 1,090,000 passes because it is 90 s
                // ahead, but 1,130,000 fails because it exceeds the 120,000 ms window.
                if (callId.isNotBlank() && callId.length <= 80 && from.isNotBlank() && mode in setOf("audio", "video") && expiresAt > now && (expiresAt - now) <= 120_000L) {
                    Log.i("PulseFCM", "Incoming call invitation validated; requesting notification")
                    PulseIncomingCallNotification.show(applicationContext, callId, mode, expiresAt)
                    Log.i("PulseFCM", "Incoming call wake-up notification processed")
                }
            }
        }
    }
}
