/*
 * Sends blocking HTTPS requests to the messaging server and maps each JSON reply into the app's
 * data types. Every public function goes through call, which attaches the bearer token when one is
 * given, POSTs a JSON body or otherwise GETs, and returns a Result holding the parsed object. Each
 * function then maps that object with mapCatching, so a missing or mistyped field becomes a
 * failure rather than an exception. Network and parse errors are also turned into failures with
 * fixed user-facing texts.
 */
package com.example.messengerui

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blocking REST calls to the messaging server; callers run them off the main thread. A failure
 * carries the server's own error text, or a short message when the server could not be reached.
 */
object PulseApi {
    private const val BASE_URL = "https://api.messenger.example"
    /**
     * Connection setup is capped at 10 seconds, and a whole request, including reading the body,
     * at 20 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    fun login(username: String, password: String): Result<LoginResult> =
        call("/auth/login", JSONObject().put("username", username).put("password", password))
            .mapCatching(::loginResult)

    fun checkRegistrationAvailability(field: String, value: String): Result<Boolean> =
        call("/auth/availability", JSONObject().put("field", field).put("value", value))
            .mapCatching { it.getBoolean("available") }

    fun requestRegistrationOtp(username: String, password: String, email: String, phone: String, iso: String): Result<String> =
        call("/auth/register/request-otp", JSONObject()
            .put("username", username)
            .put("password", password)
            .put("email", email)
            .put("phone", phone)
            .put("iso", iso)
        ).mapCatching { it.optString("message") }

    fun verifyRegistrationOtp(email: String, code: String): Result<LoginResult> =
        call("/auth/register/verify-otp", JSONObject().put("email", email).put("code", code))
            .mapCatching(::loginResult)

    fun recoverUsername(email: String): Result<String> =
        call("/auth/recover-username", JSONObject().put("email", email)).mapCatching { it.getString("message") }

    fun requestPasswordResetOtp(email: String): Result<String> =
        call("/auth/password-reset/request", JSONObject().put("email", email)).mapCatching { it.getString("message") }

    fun resetPassword(email: String, code: String, newPassword: String): Result<String> =
        call("/auth/password-reset/confirm", JSONObject()
            .put("email", email)
            .put("code", code)
            .put("newPassword", newPassword)
        ).mapCatching { it.getString("message") }

    /**
     * Users are parsed with the same user helper as the login reply.
     */
    fun users(token: String): Result<List<PulseUser>> =
        call("/users", token = token).mapCatching { json ->
            json.getJSONArray("users").objects().map(::user)
        }

    fun conversations(token: String): Result<List<PulseConversation>> =
        call("/conversations", token = token).mapCatching { json ->
            json.getJSONArray("conversations").objects().map {
                PulseConversation(
                    id = it.getString("id"),
                    username = it.getString("username"),
                    firstName = it.text("firstName"),
                    lastName = it.text("lastName"),
                    displayName = it.text("displayName"),
                    profilePictureUrl = it.text("profilePictureUrl"),
                    lastMessage = it.text("lastMessage"),
                    lastMessageAt = if (it.isNull("lastMessageAt")) null else it.optLong("lastMessageAt"),
                    unreadCount = it.optInt("unreadCount")
                )
            }
        }

    fun directHistory(token: String, userId: String): Result<List<PulseMessage>> =
        call("/messages/${URLEncoder.encode(userId, "UTF-8")}", token = token).mapCatching { json ->
            json.getJSONArray("messages").objects().map {
                PulseMessage(
                    id = it.getString("id"),
                    senderId = it.getString("senderId"),
                    receiverId = it.getString("receiverId"),
                    ciphertext = it.getString("ciphertext"),
                    timestamp = it.getLong("timestamp"),
                    delivered = it.optBoolean("delivered"),
                    read = it.optBoolean("read")
                )
            }
        }

    /**
     * Group messages use the group id as their receiver.
     */
    fun groupHistory(token: String, groupId: String): Result<List<PulseMessage>> =
        call("/groups/${URLEncoder.encode(groupId, "UTF-8")}/messages", token = token).mapCatching { json ->
            json.getJSONArray("messages").objects().map {
                PulseMessage(
                    id = it.getString("id"),
                    senderId = it.getString("senderId"),
                    receiverId = groupId,
                    ciphertext = it.getString("ciphertext"),
                    timestamp = it.getLong("timestamp")
                )
            }
        }

    /**
     * The new group itself reaches the members through the socket's group_created packet.
     */
    fun createGroup(token: String, name: String, memberIds: List<String>): Result<Unit> =
        call("/groups", JSONObject().put("name", name).put("memberIds", JSONArray(memberIds)), token).map { }

    fun turnServers(token: String): Result<List<PulseTurnIceServer>> =
        call("/calls/turn", token = token).mapCatching { json ->
            json.getJSONArray("iceServers").objects().map { server ->
                val urls = server.getJSONArray("urls")
                PulseTurnIceServer(
                    urls = List(urls.length()) { urls.getString(it) },
                    username = server.getString("username"),
                    credential = server.getString("credential")
                )
            }
        }

    private fun loginResult(json: JSONObject) = LoginResult(user(json.getJSONObject("user")), json.getString("token"))

    private fun user(json: JSONObject) = PulseUser(json.getString("id"), json.getString("username"), json.text("profilePictureUrl"))

    /**
     * Absent, null and blank values all become null, so callers can chain with ?:.
     */
    private fun JSONObject.text(name: String): String? = if (isNull(name)) null else optString(name).ifBlank { null }

    private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

    /**
     * POSTs body when one is given, otherwise GETs.
     */
    private fun call(path: String, body: JSONObject? = null, token: String? = null): Result<JSONObject> = try {
        val request = Request.Builder().url("$BASE_URL$path").apply {
            // Calls without a token, such as login and registration, send no Authorization header.
            if (token != null) header("Authorization", "Bearer $token")
            if (body != null) post(body.toString().toRequestBody(jsonType))
        }.build()
        client.newCall(request).execute().use { response ->
            val text = response.body.string()
            // An empty body counts as an empty object, so a successful reply with no content still
            // succeeds.
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (response.isSuccessful) Result.success(json)
            else Result.failure(IOException(json.optString("error").ifBlank { "Server error (HTTP ${response.code})" }))
        }
    } catch (error: IOException) {
        // Network failures, timeouts included, are replaced by one fixed message, and the original
        // exception is not kept.
        Result.failure(IOException("Could not reach the server. Check your connection."))
    } catch (error: Exception) {
        // A body that is not JSON, even on an HTTP error, ends up here. The same happens for any
        // other non-IO exception.
        Result.failure(IOException("Unexpected server response"))
    }
}
