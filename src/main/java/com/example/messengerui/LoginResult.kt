/*
 * Holds a signed-in user together with its token string.
 */
package com.example.messengerui

data class LoginResult(
    val user: PulseUser,
    val token: String
)
