/*
 * Adapts WebRTC's SdpObserver callbacks to optional lambdas: a created description becomes the
 * receiver of onCreate, a successful set runs onSet, and each failure goes to the group's state
 * callback with an empty user id.
 */
package com.example.messengerui

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class PulseSdpObserver(
    private val onCreate: (SessionDescription.() -> Unit)?,
    private val onSet: (() -> Unit)?,
    private val group: PulseWebRtcGroup
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {
        onCreate?.invoke(desc)
    }

    override fun onSetSuccess() {
        onSet?.invoke()
    }

    override fun onCreateFailure(error: String) {
        group.state("", "SDP create failed: $error")
    }

    override fun onSetFailure(error: String) {
        group.state("", "SDP set failed: $error")
    }
}
