/*
 * A named broadcast list that refers to its recipients by id.
 */
package com.example.messengerui

data class PulseBroadcastList(
    val id: String,
    val name: String,
    val recipientIds: List<String>
)
