/*
 * Runs a one-to-one WebRTC audio call and leaves the signalling transport to the caller. start
 * builds the factory, the peer connection and a local audio track, routes audio to the speaker,
 * and, on the calling side, begins the offer. SDP and ICE produced here leave through onSignal,
 * and the peer's SDP and ICE come back through onSdp and onIce. Progress and errors are reported
 * as display strings through onState. close releases everything once per session, after which
 * start may build a new one.
 */
package com.example.messengerui

import android.content.Context
import android.media.AudioManager
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class PulseWebRtcAudio(
    private val context: Context,
    private val turnIceServers: List<PulseTurnIceServer>,
    private val onSignal: (type: String, payload: JSONObject) -> Unit,
    private val onState: (String) -> Unit
) {
    /**
     * Recreated by start after close has released it; the encoder and decoder factories are built
     * on its context.
     */
    private var egl: EglBase = EglBase.create()
    /**
     * Non-null means a session is running, and start uses it as its guard against being called
     * twice.
     */
    private var factory: PeerConnectionFactory? = null
    private var peer: PeerConnection? = null
    private var localAudio: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var audioManager: AudioManager? = null
    /**
     * Read and written only under the lock of queuedRemoteIce, so it and the queue change
     * together.
     */
    private var remoteDescriptionSet = false
    // Remote ICE candidates that arrive before the remote description is applied.
    private val queuedRemoteIce = ArrayList<IceCandidate>()
    /**
     * Starts false, so the first start keeps the EGL context made at construction.
     */
    private val closed = AtomicBoolean(false)

    fun start(caller: Boolean) {
        // A second start while a factory exists is ignored. Clearing closed lets close() tear this
        // session down later; after a close, whose EGL context is released, a new one is made.
        if (factory != null) return
        if (closed.getAndSet(false)) egl = EglBase.create()
        onState("Initializing audio…")

        try {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions()
            )
            val encoderFactory = DefaultVideoEncoderFactory(egl.eglBaseContext, true, true)
            val decoderFactory = DefaultVideoDecoderFactory(egl.eglBaseContext)
            factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory()

            // The public STUN server always comes first, and each configured TURN entry is
            // appended after it with its own credentials.
            val iceServers = mutableListOf(
                PeerConnection.IceServer
                    .builder("stun:stun.l.google.com:19302")
                    .createIceServer()
            )
            turnIceServers.forEach { ice ->
                iceServers += PeerConnection.IceServer
                    .builder(ice.urls)
                    .setUsername(ice.username)
                    .setPassword(ice.credential)
                    .createIceServer()
            }
            val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            }

            // A null result is turned into an exception so that the catch below reports it and
            // tears down whatever was already built.
            peer = factory!!.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
                override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                    Log.i("PulseWebRtc", "ICE state=$state")
                    // States not listed here, such as NEW, produce no status message.
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> onState("Connected — audio active")
                        PeerConnection.IceConnectionState.CHECKING -> onState("Connecting audio…")
                        PeerConnection.IceConnectionState.DISCONNECTED -> onState("Audio connection interrupted")
                        PeerConnection.IceConnectionState.FAILED -> onState("Connection failed; network relay may be required")
                        PeerConnection.IceConnectionState.CLOSED -> onState("Call ended")
                        else -> Unit
                    }
                }
                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
                override fun onIceCandidate(candidate: IceCandidate) {
                    // These keys are the same ones onIce reads, so a candidate sent by one side
                    // can be passed straight to the other side's onIce.
                    onSignal("ice", JSONObject()
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex)
                        .put("candidate", candidate.sdp)
                    )
                }
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
                override fun onAddStream(stream: MediaStream) = Unit
                override fun onRemoveStream(stream: MediaStream) = Unit
                override fun onDataChannel(channel: DataChannel) = Unit
                override fun onRenegotiationNeeded() = Unit
                override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
                override fun onTrack(transceiver: RtpTransceiver) = Unit
            }) ?: throw IllegalStateException("Could not create WebRTC peer connection")

            audioSource = factory!!.createAudioSource(MediaConstraints())
            localAudio = factory!!.createAudioTrack("4cpulse-audio", audioSource)
            // The track is added before any offer or answer is created, so the local SDP includes
            // an audio section.
            peer!!.addTrack(localAudio, listOf("4cpulse-audio-stream"))

            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Communication mode with the speaker on is the default route, and setSpeakerphone can
            // change the speaker later.
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager?.isSpeakerphoneOn = true
            onState("Audio ready — connecting…")

            // Only the calling side makes an offer; the other side waits until onSdp receives one
            // and then answers it.
            if (caller) createOffer()
        } catch (error: Exception) {
            Log.e("PulseWebRtc", "Failed to initialize WebRTC", error)
            onState("Audio setup failed: ${error.message ?: "unknown error"}")
            // start cleared closed earlier, so this close runs in full and leaves factory null,
            // which lets start be tried again.
            close()
        }
    }

    /**
     * Ignored when no peer exists. The type is matched case-insensitively with the root locale, so
     * "OFFER" and "offer" both work, and any other type is dropped without a status message.
     */
    fun onSdp(type: String, sdp: String) {
        val target = peer ?: return
        val description = when (type.lowercase(Locale.ROOT)) {
            "offer" -> SessionDescription(SessionDescription.Type.OFFER, sdp)
            "answer" -> SessionDescription(SessionDescription.Type.ANSWER, sdp)
            else -> return
        }
        target.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) = Unit
            override fun onSetSuccess() {
                // The flag is set under the queue's lock before it is drained, so candidates
                // arriving from now on go straight to the peer, and those queued earlier are
                // applied only after the description they depend on.
                synchronized(queuedRemoteIce) {
                    remoteDescriptionSet = true
                    queuedRemoteIce.forEach { target.addIceCandidate(it) }
                    queuedRemoteIce.clear()
                }
                // When an offer is received, an answer is created only after that offer has been
                // applied, because createAnswer needs it as the remote description.
                if (description.type == SessionDescription.Type.OFFER) {
                    createAnswer()
                }
            }
            override fun onCreateFailure(error: String) {
                onState("Remote SDP failed: $error")
            }
            override fun onSetFailure(error: String) {
                onState("Remote SDP failed: $error")
            }
        }, description)
    }

    /**
     * JSONObject.isNull is true for both a missing key and an explicit null, so either case gives
     * a null sdpMid. A missing index becomes 0 and a missing candidate becomes an empty string.
     */
    fun onIce(json: JSONObject) {
        val candidate = IceCandidate(
            json.optString("sdpMid").takeIf { !json.isNull("sdpMid") },
            json.optInt("sdpMLineIndex"),
            json.optString("candidate")
        )
        // The candidate is built first and then dropped if no peer exists, for example before
        // start or after close.
        val target = peer ?: return
        synchronized(queuedRemoteIce) {
            if (remoteDescriptionSet) target.addIceCandidate(candidate) else queuedRemoteIce.add(candidate)
        }
    }

    /**
     * The offer is sent to the other side only after it has been set as the local description, so
     * a failure at either step sends nothing and only reports a status.
     */
    private fun createOffer() {
        val target = peer ?: return
        target.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                target.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(d: SessionDescription) = Unit
                    override fun onSetSuccess() {
                        onSignal("sdp", JSONObject()
                            .put("sdpType", "offer")
                            .put("sdp", desc.description)
                        )
                    }
                    override fun onCreateFailure(error: String) {
                        onState("Local offer failed: $error")
                    }
                    override fun onSetFailure(error: String) {
                        onState("Local offer failed: $error")
                    }
                }, desc)
            }
            override fun onSetSuccess() = Unit
            override fun onCreateFailure(error: String) {
                onState("Offer creation failed: $error")
            }
            override fun onSetFailure(error: String) {
                onState("Offer creation failed: $error")
            }
        }, MediaConstraints())
    }

    /**
     * Works like createOffer but produces an answer, and it is called only from onSdp after a
     * remote offer has been applied.
     */
    private fun createAnswer() {
        val target = peer ?: return
        target.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                target.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(d: SessionDescription) = Unit
                    override fun onSetSuccess() {
                        onSignal("sdp", JSONObject()
                            .put("sdpType", "answer")
                            .put("sdp", desc.description)
                        )
                    }
                    override fun onCreateFailure(error: String) {
                        onState("Local answer failed: $error")
                    }
                    override fun onSetFailure(error: String) {
                        onState("Local answer failed: $error")
                    }
                }, desc)
            }
            override fun onSetSuccess() = Unit
            override fun onCreateFailure(error: String) {
                onState("Answer creation failed: $error")
            }
            override fun onSetFailure(error: String) {
                onState("Answer creation failed: $error")
            }
        }, MediaConstraints())
    }

    /**
     * Disabling the track keeps it in the connection and only stops sending audio. Before start or
     * after close this does nothing.
     */
    fun setMuted(muted: Boolean) {
        localAudio?.setEnabled(!muted)
    }

    fun setSpeakerphone(enabled: Boolean) {
        try {
            // Falls back to looking up the AudioManager and caching it, so routing can be set even
            // when no session holds one. Any failure is logged, not thrown.
            val manager = audioManager ?: (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).also {
                audioManager = it
            }
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = enabled
        } catch (error: Exception) {
            Log.w("PulseWebRtc", "Could not change speaker route", error)
        }
    }

    fun close() {
        // Only the first call after a start gets past this check, so repeated calls or calls from
        // several threads do the teardown once.
        if (!closed.compareAndSet(false, true)) return
        // Each group has its own try, so a failure while restoring audio or closing the peer does
        // not skip disposing the track, source, factory and EGL.
        try {
            audioManager?.isSpeakerphoneOn = false
            audioManager?.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
        try {
            peer?.close()
            peer?.dispose()
        } catch (_: Exception) {}
        try {
            // The track is disposed before its source and both before the factory that created
            // them, and the EGL context is released last.
            localAudio?.dispose()
            audioSource?.dispose()
            factory?.dispose()
            egl.release()
        } catch (_: Exception) {}
        // Clearing the references lets start pass its factory guard and build a fresh session.
        peer = null
        localAudio = null
        audioSource = null
        factory = null
        audioManager = null
        remoteDescriptionSet = false
        synchronized(queuedRemoteIce) { queuedRemoteIce.clear() }
    }
}
