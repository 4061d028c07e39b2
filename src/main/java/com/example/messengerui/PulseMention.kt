package com.example.messengerui

/** Mention in a group message. */
data class PulseMention(
    val messageId: String,
    val groupId: String,
    val groupName: String,
    val senderId: String,
    val senderName: String,
    val ciphertext: String,
    val timestamp: Long,
    val read: Boolean,
)
