package com.example.messengerui

/** Represents an encrypted message. */
data class PulseMessage(
    val id: String,
    val senderId: String,
    val receiverId: String,
    val ciphertext: String,
    val timestamp: Long,
    val delivered: Boolean = false,
    val read: Boolean = false,
    val retracted: Boolean = false,
)
