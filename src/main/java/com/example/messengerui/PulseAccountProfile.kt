/*
 * Account fields where every value defaults to an empty string, never null.
 */
package com.example.messengerui

data class PulseAccountProfile(
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val phoneNumber: String = "",
    val about: String = ""
)
