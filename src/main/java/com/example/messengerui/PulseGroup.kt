/*
 * Immutable group records: a group with its creator, creation time, admin flag and member list,
 * and each member with profile names, picture, admin flag and join time.
 */
package com.example.messengerui

data class PulseGroup(
    val id: String,
    val name: String,
    val pictureUrl: String?,
    val description: String?,
    val createdBy: String,
    val createdAt: Long,
    val isAdmin: Boolean,
    val members: List<PulseGroupMember>
)

data class PulseGroupMember(
    val id: String,
    val username: String,
    val displayName: String?,
    val firstName: String?,
    val lastName: String?,
    val profilePictureUrl: String?,
    val isAdmin: Boolean,
    val joinedAt: Long
)
