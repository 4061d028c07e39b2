/*
 * Runs one two-party WebRTC video call on Android. start builds a peer connection factory, a peer
 * connection with one STUN server plus the given TURN servers, a microphone track and a camera
 * track. It then sends the offer or answer and each local ICE candidate out through onSignal as
 * JSON. The other side's SDP and candidates come back through onSdp and onIce; candidates are held
 * in a queue until the remote description is set. attachRenderers may run before or after start,
 * and whichever runs second connects the tracks to the views. Status text reaches the UI through
 * onState, and close releases everything and resets the fields so start can run again.
 */
package com.example.messengerui

import android.content.Context
import android.media.AudioManager
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * turnIceServers each become one ICE server entry built from urls, username and credential.
 * onSignal receives the kind "sdp" or "ice" with its JSON payload, and onState receives text meant
 * for display. Both callbacks may be invoked from WebRTC observer threads.
 */
class PulseWebRtcVideo(
    private val context: Context,
    private val turnIceServers: List<PulseTurnIceServer>,
    private val onSignal: (String, JSONObject) -> Unit,
    private val onState: (String) -> Unit
) {
    /**
     * One EGL context is shared by the renderers, codecs and camera texture helper, and close
     * releases it. It is made on first use, so renderers and a start after close get a new one.
     */
    private var eglBase: EglBase? = null
    private val egl: EglBase get() = eglBase ?: EglBase.create().also { eglBase = it }
    /**
     * close uses this flag so its teardown runs once per session; start sets it back to false so a
     * later close works again.
     */
    private val closed = AtomicBoolean(false)
    /**
     * A non-null factory means a session is running, so start does nothing until close clears it.
     */
    private var factory: PeerConnectionFactory? = null
    private var peer: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var localAudio: AudioTrack? = null
    private var localVideo: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null
    /**
     * Records whether init was called on the current remote view, so that view is released only
     * when it was initialized and is never initialized twice.
     */
    private var remoteRendererInitialized = false
    private var audioManager: AudioManager? = null
    private var muted = false
    private var cameraEnabled = true
    /**
     * Same role as remoteRendererInitialized, for the local preview view.
     */
    private var localRendererInitialized = false
    // Remote ICE candidates that arrive before the remote description is set are held here.
    private val queuedRemoteIce = mutableListOf<IceCandidate>()
    /**
     * Read and written only under the queuedRemoteIce lock, and close resets it so the next
     * session queues early candidates again.
     */
    private var remoteDescriptionSet = false

    /**
     * Views are compared by identity. A different view replaces the stored one: the old view is
     * unhooked from its track and released, but only if it had been initialized. Each view not yet
     * initialized is set up on the shared EGL context, and any existing tracks are then added as
     * sinks. Passing the same views again skips the init step but still adds the sinks.
     */
    fun attachRenderers(local: SurfaceViewRenderer, remote: SurfaceViewRenderer) {
        try {
            if (localRenderer !== local) {
                if (localRendererInitialized) {
                    try { localVideo?.removeSink(localRenderer) } catch (_: Exception) {}
                    try { localRenderer?.release() } catch (_: Exception) {}
                }
                localRenderer = local
                localRendererInitialized = false
            }
            if (remoteRenderer !== remote) {
                if (remoteRendererInitialized) {
                    try { remoteVideoTrack?.removeSink(remoteRenderer) } catch (_: Exception) {}
                    try { remoteRenderer?.release() } catch (_: Exception) {}
                }
                remoteRenderer = remote
                remoteRendererInitialized = false
            }

            if (!localRendererInitialized) {
                // The local preview keeps its whole frame and starts mirrored; switchCamera later
                // sets the mirror to match the active camera.
                local.init(egl.eglBaseContext, null)
                local.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                local.setMirror(true)
                local.setEnableHardwareScaler(true)
                localRendererInitialized = true
            }

            if (!remoteRendererInitialized) {
                // The remote view fills its area and crops whatever overflows, and it is never
                // mirrored.
                remote.init(egl.eglBaseContext, null)
                remote.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                remote.setMirror(false)
                remote.setEnableHardwareScaler(true)
                remoteRendererInitialized = true
            }

            localVideo?.addSink(local)
            remoteVideoTrack?.addSink(remote)
        } catch (e: Exception) {
            // Views switched earlier in the call stay stored even when setup fails here; the error
            // reaches the UI only as a status line.
            Log.e("PulseWebRtcVideo", "Could not attach video renderers", e)
            onState("Video display setup failed")
        }
    }

    /**
     * Steps run in a fixed order: factory, then peer connection, then audio and video tracks, then
     * the offer. This way an offer made when caller is true already carries both tracks. With
     * caller false the method waits for an offer to arrive through onSdp. Any exception reports
     * the message and calls close, which releases whatever was already created.
     */
    fun start(caller: Boolean) {
        if (factory != null) return
        closed.set(false)
        onState("Initializing camera and audio…")
        try {
            // Process-wide WebRTC setup, which must happen before a factory can be built.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions()
            )
            // Encoder and decoder share the EGL context, so hardware codecs can use camera
            // textures directly. The two true flags turn on the Intel VP8 encoder and the H.264
            // high profile.
            factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
                .createPeerConnectionFactory()

            // The public STUN server always comes first, followed by one entry for each TURN
            // server, so two TURN servers give three ICE servers.
            val iceServers = buildList {
                add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
                turnIceServers.forEach { server ->
                    add(PeerConnection.IceServer.builder(server.urls)
                        .setUsername(server.username)
                        .setPassword(server.credential)
                        .createIceServer())
                }
            }
            // Unified Plan sends one transceiver per added track, and remote video is reported
            // through the onTrack path.
            val config = PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            }
            peer = factory!!.createPeerConnection(config, object : PeerConnection.Observer {
                override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                    Log.i("PulseWebRtcVideo", "ICE state=$state")
                    // States not listed, such as NEW, produce no status update.
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> onState("Connected — video active")
                        PeerConnection.IceConnectionState.CHECKING -> onState("Connecting video…")
                        PeerConnection.IceConnectionState.DISCONNECTED -> onState("Video connection interrupted")
                        PeerConnection.IceConnectionState.FAILED -> onState("Video connection failed; a TURN relay may be required")
                        PeerConnection.IceConnectionState.CLOSED -> onState("Call ended")
                        else -> Unit
                    }
                }
                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
                override fun onIceCandidate(candidate: IceCandidate) {
                    // Sends the same three keys that onIce reads, so both peers can exchange
                    // candidates with this class.
                    onSignal("ice", JSONObject()
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex)
                        .put("candidate", candidate.sdp))
                }
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
                override fun onAddStream(stream: MediaStream) = Unit
                override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
                    // The cast drops audio tracks. A newer video track replaces the stored one,
                    // and if no view is attached yet, attachRenderers adds the sink later.
                    val remoteTrack = receiver.track() as? VideoTrack ?: return
                    remoteVideoTrack = remoteTrack
                    remoteRenderer?.let { renderer ->
                        try { remoteTrack.addSink(renderer) }
                        catch (e: Exception) { Log.w("PulseWebRtcVideo", "Could not attach remote video", e) }
                    }
                }
                override fun onTrack(transceiver: RtpTransceiver) {
                    // Same handling as onAddTrack, for transceiver-based notifications.
                    val remoteTrack = transceiver.receiver.track() as? VideoTrack ?: return
                    remoteVideoTrack = remoteTrack
                    remoteRenderer?.let { renderer ->
                        try { remoteTrack.addSink(renderer) }
                        catch (e: Exception) { Log.w("PulseWebRtcVideo", "Could not attach remote video", e) }
                    }
                }
                override fun onDataChannel(channel: DataChannel) = Unit
                override fun onRenegotiationNeeded() = Unit
                override fun onRemoveStream(stream: MediaStream) = Unit
            }) ?: throw IllegalStateException("Could not create WebRTC peer connection")

            audioSource = factory!!.createAudioSource(MediaConstraints())
            localAudio = factory!!.createAudioTrack("4cpulse-video-audio", audioSource)
            // Audio and video use the same stream id, so the remote side sees them as one stream.
            peer!!.addTrack(localAudio, listOf("4cpulse-video-stream"))

            val enumerator = Camera2Enumerator(context)
            val deviceNames = enumerator.deviceNames
            // Prefer a front camera, then fall back to a rear one.
            val deviceName = (deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: deviceNames.firstOrNull { enumerator.isBackFacing(it) })
                ?.takeIf { it.isNotBlank() }
                ?: throw IllegalStateException("No camera is available")
            capturer = enumerator.createCapturer(deviceName, object : CameraVideoCapturer.CameraEventsHandler {
                override fun onCameraError(errorDescription: String) {
                    Log.e("PulseWebRtcVideo", "Camera error: $errorDescription")
                    onState("Camera error: $errorDescription")
                }
                override fun onCameraDisconnected() = onState("Camera disconnected")
                override fun onCameraFreezed(error: String) = onState("Camera paused: $error")
                override fun onCameraOpening(cameraName: String) {
                    Log.d("PulseWebRtcVideo", "Opening camera $cameraName")
                }
                override fun onFirstFrameAvailable() {
                    Log.d("PulseWebRtcVideo", "Camera first frame received")
                }
                override fun onCameraClosed() {
                    Log.d("PulseWebRtcVideo", "Camera closed")
                }
            }) ?: throw IllegalStateException("Could not open a camera")

            // The capturer delivers frames as textures on this helper's own thread. initialize
            // must run before startCapture, which asks for 1280x720 at 24 frames per second.
            textureHelper = SurfaceTextureHelper.create("4CPulseCameraThread", egl.eglBaseContext)
            videoSource = factory!!.createVideoSource(capturer!!.isScreencast)
            capturer!!.initialize(textureHelper, context.applicationContext, videoSource!!.capturerObserver)
            capturer!!.startCapture(1280, 720, 24)
            localVideo = factory!!.createVideoTrack("4cpulse-camera", videoSource)
            localVideo?.setEnabled(true)
            peer!!.addTrack(localVideo, listOf("4cpulse-video-stream"))
            // Covers the case where attachRenderers ran before start and the tracks did not exist
            // yet.
            localRenderer?.let { renderer ->
                if (localRendererInitialized) localVideo?.addSink(renderer)
            }
            remoteRenderer?.let { renderer ->
                if (remoteRendererInitialized) remoteVideoTrack?.addSink(renderer)
            }
            // Routes call audio to the loudspeaker in communication mode, and close restores
            // normal mode with the speaker off.
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager?.isSpeakerphoneOn = true
            onState("Camera ready — connecting video…")

            // Runs only after both tracks are added, so the offer describes audio and video.
            if (caller) createOffer()
        } catch (e: Exception) {
            Log.e("PulseWebRtcVideo", "Failed to initialize video call", e)
            onState("Video setup failed: ${e.message ?: "unknown error"}")
            close()
        }
    }

    /**
     * Ignored before start or after close, and for types other than offer or answer, compared
     * without regard to case. Once the description is set, queued candidates are flushed, and an
     * incoming offer triggers createAnswer.
     */
    fun onSdp(type: String, sdp: String) {
        val pc = peer ?: return
        val descType = when (type.lowercase()) {
            "offer" -> SessionDescription.Type.OFFER
            "answer" -> SessionDescription.Type.ANSWER
            else -> return
        }
        pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) = Unit
            override fun onSetSuccess() {
                // The flag is set under the queue's lock, as onIce reads it, so a candidate that
                // reaches onIce after this point goes straight to the peer. Candidates queued
                // earlier are applied here in arrival order.
                synchronized(queuedRemoteIce) {
                    remoteDescriptionSet = true
                    queuedRemoteIce.forEach { pc.addIceCandidate(it) }
                    queuedRemoteIce.clear()
                }
                if (descType == SessionDescription.Type.OFFER) createAnswer()
            }
            override fun onCreateFailure(error: String) { onState("Remote SDP failed: $error") }
            override fun onSetFailure(error: String) { onState("Remote SDP failed: $error") }
        }, SessionDescription(descType, sdp))
    }

    fun onIce(json: JSONObject) {
        // A JSON null sdpMid becomes a Kotlin null. A missing sdpMLineIndex becomes 0, and a
        // missing candidate becomes an empty string.
        val candidate = IceCandidate(
            if (json.isNull("sdpMid")) null else json.optString("sdpMid"),
            json.optInt("sdpMLineIndex"),
            json.optString("candidate")
        )
        // The candidate is built first but dropped here when no peer exists, for example when it
        // arrives after close.
        val pc = peer ?: return
        synchronized(queuedRemoteIce) {
            if (remoteDescriptionSet) pc.addIceCandidate(candidate) else queuedRemoteIce.add(candidate)
        }
    }

    /**
     * Offer creation takes two steps: create, then set as local description. The offer text goes
     * out through onSignal only after setLocalDescription succeeds. A failure at either step is
     * reported through onState and not retried.
     */
    private fun createOffer() {
        val pc = peer ?: return
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                pc.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(d: SessionDescription) = Unit
                    override fun onSetSuccess() {
                        onSignal("sdp", JSONObject().put("sdpType", "offer").put("sdp", desc.description))
                    }
                    override fun onCreateFailure(error: String) { onState("Local offer failed: $error") }
                    override fun onSetFailure(error: String) { onState("Local offer failed: $error") }
                }, desc)
            }
            override fun onSetSuccess() = Unit
            override fun onCreateFailure(error: String) { onState("Offer creation failed: $error") }
            override fun onSetFailure(error: String) { onState("Offer creation failed: $error") }
        }, MediaConstraints())
    }

    /**
     * Same two-step pattern as createOffer, sending an "answer" message once the local description
     * is set.
     */
    private fun createAnswer() {
        val pc = peer ?: return
        pc.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                pc.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(d: SessionDescription) = Unit
                    override fun onSetSuccess() {
                        onSignal("sdp", JSONObject().put("sdpType", "answer").put("sdp", desc.description))
                    }
                    override fun onCreateFailure(error: String) { onState("Local answer failed: $error") }
                    override fun onSetFailure(error: String) { onState("Local answer failed: $error") }
                }, desc)
            }
            override fun onSetSuccess() = Unit
            override fun onCreateFailure(error: String) { onState("Answer creation failed: $error") }
            override fun onSetFailure(error: String) { onState("Answer creation failed: $error") }
        }, MediaConstraints())
    }

    /**
     * Disabling the track keeps the connection and its audio sender; the peer just stops getting
     * sound.
     */
    fun setMuted(value: Boolean) {
        muted = value
        localAudio?.setEnabled(!value)
    }

    /**
     * Turning the camera off disables the track and also stops the hardware capture. Turning it on
     * restarts capture at the same 1280x720, 24 fps used by start. Capture errors are swallowed.
     */
    fun setCameraEnabled(enabled: Boolean) {
        cameraEnabled = enabled
        localVideo?.setEnabled(enabled)
        if (!enabled) try { capturer?.stopCapture() } catch (_: Exception) {}
        else try { capturer?.startCapture(1280, 720, 24) } catch (_: Exception) {}
    }

    /**
     * Moves the capturer to the next camera. When the switch completes, the preview mirror is set
     * to match a front or rear lens.
     */
    fun switchCamera() {
        try {
            capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    localRenderer?.setMirror(isFrontCamera)
                    onState(if (isFrontCamera) "Front camera active" else "Rear camera active")
                }
                override fun onCameraSwitchError(errorDescription: String) {
                    onState("Could not switch camera: $errorDescription")
                }
            })
        } catch (e: Exception) {
            Log.w("PulseWebRtcVideo", "Camera switch failed", e)
            onState("Camera switch failed")
        }
    }

    fun setSpeakerphone(enabled: Boolean) {
        try {
            // Works before start too, fetching the AudioManager and keeping it for close to
            // restore.
            val manager = audioManager ?: (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).also { audioManager = it }
            // Communication mode is set each time, so speaker routing applies to call audio.
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            manager.isSpeakerphoneOn = enabled
        } catch (e: Exception) {
            Log.w("PulseWebRtcVideo", "Could not change speaker route", e)
        }
    }

    /**
     * Capture stops and sinks are removed before the capturer and texture helper are disposed. The
     * peer connection is closed before the tracks, sources and factory are disposed, and views are
     * released before the EGL context. Each step has its own try, so one failure does not skip the
     * rest.
     */
    fun close() {
        // Only the first call after each start passes, so repeated or concurrent calls return at
        // once.
        if (!closed.compareAndSet(false, true)) return
        try { capturer?.stopCapture() } catch (_: Exception) {}
        try { localRenderer?.let { localVideo?.removeSink(it) } } catch (_: Exception) {}
        try { remoteRenderer?.let { remoteVideoTrack?.removeSink(it) } } catch (_: Exception) {}
        try { capturer?.dispose() } catch (_: Exception) {}
        try { textureHelper?.dispose() } catch (_: Exception) {}
        try { peer?.close(); peer?.dispose() } catch (_: Exception) {}
        try {
            localAudio?.dispose(); audioSource?.dispose(); localVideo?.dispose()
            videoSource?.dispose(); factory?.dispose()
        } catch (_: Exception) {}
        try {
            audioManager?.isSpeakerphoneOn = false
            audioManager?.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
        // Releases only views that were initialized, matching the guard used in attachRenderers.
        try { if (localRendererInitialized) localRenderer?.release() } catch (_: Exception) {}
        try { if (remoteRendererInitialized) remoteRenderer?.release() } catch (_: Exception) {}
        try { eglBase?.release() } catch (_: Exception) {}
        // Clearing factory lets the next start run, and clearing eglBase makes the egl getter
        // create a fresh context.
        peer = null; localAudio = null; audioSource = null; localVideo = null; videoSource = null
        capturer = null; textureHelper = null; factory = null; audioManager = null; eglBase = null
        remoteVideoTrack = null; localRenderer = null; remoteRenderer = null
        localRendererInitialized = false; remoteRendererInitialized = false
        remoteDescriptionSet = false
        // Dropped candidates belong to the ended session and must not reach the next peer
        // connection.
        synchronized(queuedRemoteIce) { queuedRemoteIce.clear() }
    }
}
