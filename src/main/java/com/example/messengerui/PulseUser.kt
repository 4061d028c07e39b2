/*
 * Minimal user record: id, username, and a picture URL that defaults to null.
 */
package com.example.messengerui

data class PulseUser(
    val id: String,
    val username: String,
    val profilePictureUrl: String? = null
)
