/*
 * Registers or unregisters this installation for push delivery by POSTing JSON to the messaging
 * API with the stored bearer token. The JSON carries a per-install device id, plus the FCM token
 * when registering. register and unregister first check for a signed-in token, then hand off to
 * submit. submit queues each request on one background thread. unregister's callback is posted to
 * the main thread once its request finishes, fails or is skipped.
 */
package com.example.messengerui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Push device registration.
 */
object PulsePushRegistration {
    /**
     * One worker thread runs requests one after another, so a register queued before an unregister
     * reaches the server first.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns the stored id, or creates and saves a random UUID when none is stored or it is
     * blank, so later requests reuse it.
     */
    private fun installationId(context: Context): String {
        val preferences = context.applicationContext.getSharedPreferences("pulse_push_device_v1", Context.MODE_PRIVATE)
        val existing = preferences.getString("installation_id", null)
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        preferences.edit().putString("installation_id", created).apply()
        return created
    }

    fun register(context: Context, refreshedToken: String? = null) {
        val appContext = context.applicationContext
        val authToken = TokenStore(appContext).token()
        if (authToken.isNullOrBlank()) return
        // A token passed in by the caller is sent as is; otherwise the current FCM token is
        // fetched asynchronously.
        if (refreshedToken != null) {
            submit(appContext, authToken, "/push/devices/register", refreshedToken, null)
            return
        }
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful && !task.result.isNullOrBlank()) {
                submit(appContext, authToken, "/push/devices/register", task.result, null)
            } else {
                Log.w("PulseFCM", "FCM token unavailable; will retry on reconnect")
            }
        }
    }

    fun unregister(context: Context, done: () -> Unit) {
        val appContext = context.applicationContext
        val authToken = TokenStore(appContext).token()
        // With no signed-in session no request is sent, but the caller's callback still runs on
        // the main thread.
        if (authToken.isNullOrBlank()) {
            main.post(done)
            return
        }
        submit(appContext, authToken, "/push/devices/unregister", null, done)
    }

    private fun submit(
        context: Context,
        authToken: String,
        path: String,
        fcmToken: String?,
        done: (() -> Unit)?,
    ) {
        val deviceId = installationId(context)
        executor.execute {
            try {
                // Skip the request if the signed-in account changed meanwhile.
                if (TokenStore(context).token() != authToken) return@execute
                val body = JSONObject().put("deviceId", deviceId).put("platform", "android")
                // Unregister passes a null FCM token, so its body holds only deviceId and
                // platform.
                if (fcmToken != null) body.put("fcmToken", fcmToken)
                val request = Request.Builder()
                    .url("https://api.messenger.example$path")
                    .header("Authorization", "Bearer $authToken")
                    .post(body.toString().toRequestBody(jsonType))
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Log.i("PulseFCM", "Push device operation completed")
                    } else {
                        Log.w("PulseFCM", "Push registration request failed: HTTP ${response.code}")
                    }
                }
            } catch (error: Exception) {
                Log.w("PulseFCM", "Push device operation could not complete: ${error.javaClass.simpleName}")
            } finally {
                // The early return for a changed account still passes through finally, so done is
                // also posted in that case.
                done?.let { main.post(it) }
            }
        }
    }
}
