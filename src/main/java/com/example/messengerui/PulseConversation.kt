/*
 * Conversation summary where only id and username are required; the other fields are nullable, and
 * unreadCount defaults to zero.
 */
package com.example.messengerui

data class PulseConversation(
    val id: String,
    val username: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val displayName: String? = null,
    val profilePictureUrl: String? = null,
    val lastMessage: String? = null,
    val lastMessageAt: Long? = null,
    val unreadCount: Int = 0
)
