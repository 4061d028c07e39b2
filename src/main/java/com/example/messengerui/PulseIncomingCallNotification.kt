/*
 * Posts and removes the high-importance notification for one incoming audio or video call. show
 * registers the channel, builds a tap intent that reopens MainActivity, and posts under the call
 * id as tag with a shared numeric id. cancel removes by that same pair, so it must get the call id
 * that was passed to show.
 */
package com.example.messengerui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * The incoming-call notification, tagged by call id so a cancellation removes exactly that call.
 */
object PulseIncomingCallNotification {
    private const val CHANNEL_ID = "pulse_incoming_calls"
    private const val NOTIFICATION_ID = 1

    fun show(context: Context, callId: String, mode: String, expiresAt: Long) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Registering a channel that already exists does not create a second one, so calling this
        // on every show is harmless.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH)
        )
        // The request code is the call id's hash, so each call gets its own PendingIntent, and
        // showing the same call again updates it in place.
        val open = PendingIntent.getActivity(
            context,
            callId.hashCode(),
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(if (mode == "video") "Incoming video call" else "Incoming audio call")
            .setContentText("Tap to answer")
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setTimeoutAfter((expiresAt - System.currentTimeMillis()).coerceAtLeast(1L))
            .build()
        manager.notify(callId, NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context, callId: String) {
        context.getSystemService(NotificationManager::class.java).cancel(callId, NOTIFICATION_ID)
    }
}
