/*
 * One TURN ICE server entry: its URLs, username and credential.
 */
package com.example.messengerui

data class PulseTurnIceServer(
    val urls: List<String>,
    val username: String,
    val credential: String,
)
