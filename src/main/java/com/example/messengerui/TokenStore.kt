/*
 * Writes the four session values together and reads back the token and user id; a session counts
 * as signed in only while a non-blank token is stored.
 */
package com.example.messengerui

import android.content.Context

/**
 * Keeps the signed-in session across launches in private preferences.
 */
class TokenStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("pulse_session_v1", Context.MODE_PRIVATE)

    /**
     * apply() writes in the background; a null picture URL removes that key instead of storing a
     * value.
     */
    fun save(token: String, userId: String, username: String, profilePictureUrl: String?) {
        preferences.edit()
            .putString("token", token)
            .putString("user_id", userId)
            .putString("username", username)
            .putString("profile_picture_url", profilePictureUrl)
            .apply()
    }

    fun token(): String? = preferences.getString("token", null)

    fun userId(): String? = preferences.getString("user_id", null)

    fun isLoggedIn(): Boolean = !token().isNullOrBlank()

    fun clear() {
        // Removes every key in this preferences file, so the session is gone for every TokenStore
        // built on it.
        preferences.edit().clear().apply()
    }
}
