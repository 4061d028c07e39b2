/*
 * Runs a small mesh group call in which each remote user gets its own PeerConnection, all sharing
 * one local audio track and, when video is on, one camera track that prefers the front camera.
 * start must run first to build the factory and local media. addPeer and onSignal then create
 * connections, with offers, answers and ICE candidates leaving through signal as JSON tagged by a
 * kind field and arriving through onSignal. Per-user state lives in Remote entries of a concurrent
 * map, where candidates that arrive before the remote description are queued until it is set.
 * close tears everything down once, and start, addPeer and onSignal do nothing afterwards.
 */
package com.example.messengerui

import android.content.Context
import android.media.AudioManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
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
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class PulseWebRtcGroup(
    private val context: Context,
    private val video: Boolean,
    private val iceServers: List<PulseTurnIceServer>,
    private val signal: (String, JSONObject) -> Unit,
    internal val state: (String, String) -> Unit
) {
    /**
     * Per-user connection state: ready turns true once the remote description is set, and ice
     * buffers candidates received before that; the ice list is also the lock guarding both. track
     * and renderer are kept so either one can be swapped without leaving a stale sink on the
     * other.
     */
    private data class Remote(
        val pc: PeerConnection,
        var ready: Boolean = false,
        val ice: MutableList<IceCandidate> = mutableListOf(),
        var track: VideoTrack? = null,
        var renderer: SurfaceViewRenderer? = null
    )

    /**
     * Flipped only by close, whose compareAndSet makes teardown run a single time even if close is
     * called repeatedly.
     */
    private val closed = AtomicBoolean(false)
    /**
     * One EGL context shared by the codec factories, the camera texture helper and every renderer,
     * so close releases it last.
     */
    private val egl: EglBase = EglBase.create()
    /**
     * Renderers already initialized against egl, so each gets init only once and every one is
     * released in close.
     */
    private val renderers = mutableSetOf<SurfaceViewRenderer>()
    private var factory: PeerConnectionFactory? = null
    private var camera: CameraVideoCapturer? = null
    private var texture: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var localRenderer: SurfaceViewRenderer? = null
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    private var audioManager: AudioManager? = null
    /**
     * Concurrent because it is read from PeerConnection observer callbacks as well as from the
     * public methods.
     */
    private val peers = ConcurrentHashMap<String, Remote>()

    /**
     * Does nothing on a second call or after close. Any failure, including having no camera, is
     * reported through state with an empty user id and closes the group, so this instance cannot
     * be started again.
     */
    fun start() {
        if (closed.get() || factory != null) return
        try {
            // The static initialize has to run before the builder can create a factory.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions()
            )
            factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
                .createPeerConnectionFactory()
            // Audio is created whether or not video is on; addPeer adds this track to every
            // connection.
            audioSource = factory!!.createAudioSource(MediaConstraints())
            audioTrack = factory!!.createAudioTrack("pulse-group-audio", audioSource)
            if (video) {
                val enumerator = Camera2Enumerator(context)
                // Prefer the front camera, otherwise take the first one available
                val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                    ?: enumerator.deviceNames.firstOrNull()
                    ?: error("No camera available")
                camera = enumerator.createCapturer(name, null) ?: error("Camera unavailable")
                texture = SurfaceTextureHelper.create("PulseGroupCamera", egl.eglBaseContext)
                videoSource = factory!!.createVideoSource(false)
                // The capturer pushes frames into the video source through its capturerObserver,
                // using the texture helper's surface; initialize has to come before startCapture.
                camera!!.initialize(texture, context.applicationContext, videoSource!!.capturerObserver)
                camera!!.startCapture(640, 480, 15)
                videoTrack = factory!!.createVideoTrack("pulse-group-video", videoSource)
                // If attachLocal ran before start, its renderer was stored with no track to join,
                // so it is connected here.
                localRenderer?.let { videoTrack?.addSink(it) }
            }
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Communication mode with the speaker on for the call; close puts back MODE_NORMAL and
            // speaker off.
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager?.isSpeakerphoneOn = true
        } catch (e: Exception) {
            Log.e("PulseGroupRtc", "Failed to start", e)
            state("", "Media initialization failed: ${e.message}")
            close()
        }
    }

    /**
     * Works before or after start: moves the preview sink from any earlier renderer to this one,
     * and when no track exists yet, start adds the sink later.
     */
    fun attachLocal(renderer: SurfaceViewRenderer) {
        initializeRenderer(renderer, true)
        val old = localRenderer
        if (old != null && old !== renderer) videoTrack?.removeSink(old)
        localRenderer = renderer
        videoTrack?.addSink(renderer)
    }

    /**
     * If the user has no connection yet, the renderer is initialized but not stored, so it has to
     * be attached again once the peer exists.
     */
    fun attachRemote(userId: String, renderer: SurfaceViewRenderer) {
        initializeRenderer(renderer, false)
        val remote = peers[userId] ?: return
        val old = remote.renderer
        if (old != null && old !== renderer) remote.track?.removeSink(old)
        remote.renderer = renderer
        remote.track?.addSink(renderer)
    }

    /**
     * Local preview is mirrored and remote views are not. A false result from add means the
     * renderer was already initialized, which keeps init from running twice on the same surface.
     */
    private fun initializeRenderer(renderer: SurfaceViewRenderer, mirror: Boolean) {
        if (!renderers.add(renderer)) return
        renderer.init(egl.eglBaseContext, null)
        renderer.setMirror(mirror)
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        renderer.setEnableHardwareScaler(true)
    }

    /**
     * Returns without change when closed, before start, when the user already has a connection, or
     * once three peers exist. Only the initiating side sends an offer; the other waits for one
     * through onSignal.
     */
    fun addPeer(userId: String, initiator: Boolean) {
        // At most three remote peers per group call
        if (closed.get() || factory == null || peers.containsKey(userId) || peers.size >= 3) return
        // A fixed public STUN server comes first, followed by each configured server with its
        // username and credential.
        val ice = mutableListOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
        )
        iceServers.forEach { server ->
            ice += PeerConnection.IceServer.builder(server.urls)
                .setUsername(server.username)
                .setPassword(server.credential)
                .createIceServer()
        }
        // Unified Plan matches the addTrack calls with stream ids below and the per-transceiver
        // onTrack callback.
        val config = PeerConnection.RTCConfiguration(ice).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val pc = factory!!.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // Each local candidate goes to that user as a message of kind "ice"; onSignal's
                // ice branch reads back the same three fields.
                signal(
                    userId,
                    JSONObject()
                        .put("kind", "ice")
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex)
                        .put("candidate", candidate.sdp)
                )
            }

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                state(userId, newState.name)
            }

            // Under Unified Plan both onTrack and onAddTrack can fire for one track; attachTrack
            // skips the repeat by identity.
            override fun onTrack(transceiver: RtpTransceiver) {
                attachTrack(userId, transceiver.receiver.track())
            }

            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                attachTrack(userId, receiver.track())
            }

            override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
            override fun onAddStream(stream: MediaStream) = Unit
            override fun onRemoveStream(stream: MediaStream) = Unit
            override fun onDataChannel(channel: DataChannel) = Unit
            override fun onRenegotiationNeeded() = Unit
        }) ?: return
        val remote = Remote(pc)
        // Stored before tracks are added and before offering, so callbacks and incoming signals
        // for this user already find the entry.
        peers[userId] = remote
        // Both tracks use the same stream id so the remote side sees them as one stream.
        audioTrack?.let { pc.addTrack(it, listOf("pulse-group-stream")) }
        videoTrack?.let { pc.addTrack(it, listOf("pulse-group-stream")) }
        if (initiator) createOffer(userId, pc)
    }

    /**
     * Only video needs a sink; audio tracks are ignored here. When a new video track replaces an
     * older one, the current renderer is moved from the old track to the new.
     */
    private fun attachTrack(userId: String, track: MediaStreamTrack?) {
        if (track !is VideoTrack) return
        val remote = peers[userId] ?: return
        if (remote.track === track) return
        remote.track?.let { old -> remote.renderer?.let(old::removeSink) }
        remote.track = track
        remote.renderer?.let(track::addSink)
    }

    /**
     * Messages with an unknown kind or sdpType are ignored.
     */
    fun onSignal(userId: String, payload: JSONObject) {
        if (closed.get()) return
        when (payload.optString("kind")) {
            "sdp" -> {
                val type = when (payload.optString("sdpType")) {
                    "offer" -> SessionDescription.Type.OFFER
                    "answer" -> SessionDescription.Type.ANSWER
                    else -> return
                }
                // For example, a first offer from a new user creates a non-initiating peer, sets
                // the offer as remote description, flushes any queued candidates, then creates and
                // sends an answer. If the peer can't be created (full or before start), the lookup
                // below returns.
                if (!peers.containsKey(userId)) addPeer(userId, false)
                val remote = peers[userId] ?: return
                remote.pc.setRemoteDescription(
                    observer(set = {
                        // Apply the candidates that arrived before the remote description was set;
                        // ready is set under the same lock that the ice branch reads it under.
                        synchronized(remote.ice) {
                            remote.ready = true
                            remote.ice.forEach(remote.pc::addIceCandidate)
                            remote.ice.clear()
                        }
                        if (type == SessionDescription.Type.OFFER) createAnswer(userId, remote.pc)
                    }),
                    SessionDescription(type, payload.optString("sdp"))
                )
            }
            "ice" -> {
                // Candidates can arrive before the SDP, so a peer is created here too and the
                // candidate waits in the queue.
                if (!peers.containsKey(userId)) addPeer(userId, false)
                val remote = peers[userId] ?: return
                val candidate = IceCandidate(
                    payload.optString("sdpMid"),
                    payload.optInt("sdpMLineIndex"),
                    payload.optString("candidate")
                )
                synchronized(remote.ice) {
                    // Because ready is checked and the queue appended under the same lock as the
                    // flush, each candidate is either flushed with the queue or added directly,
                    // never lost between the two.
                    if (remote.ready) remote.pc.addIceCandidate(candidate) else remote.ice += candidate
                }
            }
        }
    }

    private fun observer(
        create: (SessionDescription.() -> Unit)? = null,
        set: (() -> Unit)? = null
    ) = PulseSdpObserver(create, set, this)

    /**
     * The created description becomes the local description, and only after that succeeds is it
     * sent with sdpType "offer"; inside the create lambda, this and description refer to the new
     * SessionDescription.
     */
    private fun createOffer(userId: String, pc: PeerConnection) {
        pc.createOffer(observer(create = {
            pc.setLocalDescription(observer {
                signal(userId, JSONObject().put("kind", "sdp").put("sdpType", "offer").put("sdp", description))
            }, this)
        }), MediaConstraints())
    }

    /**
     * Mirrors createOffer for the answer, and runs only after a remote offer has been set.
     */
    private fun createAnswer(userId: String, pc: PeerConnection) {
        pc.createAnswer(observer(create = {
            pc.setLocalDescription(observer {
                signal(userId, JSONObject().put("kind", "sdp").put("sdpType", "answer").put("sdp", description))
            }, this)
        }), MediaConstraints())
    }

    /**
     * Removing from the map first means later callbacks find no entry; a later signal from the
     * same user would build a fresh peer. Each cleanup step is wrapped so one failure does not
     * skip the next.
     */
    fun removePeer(userId: String) {
        val remote = peers.remove(userId) ?: return
        runCatching { remote.track?.let { track -> remote.renderer?.let(track::removeSink) } }
        runCatching {
            remote.pc.close()
            remote.pc.dispose()
        }
    }

    /**
     * Disabling the track keeps the connections up while sending no audio.
     */
    fun setMuted(muted: Boolean) {
        audioTrack?.setEnabled(!muted)
    }

    fun setCameraEnabled(enabled: Boolean) {
        videoTrack?.setEnabled(enabled)
    }

    fun switchCamera() {
        runCatching { camera?.switchCamera(null) }
    }

    fun setSpeaker(enabled: Boolean) {
        audioManager?.isSpeakerphoneOn = enabled
    }

    /**
     * Peers are removed before the tracks and factory they use are disposed, capture stops before
     * the capturer and texture helper are disposed, and egl goes last since the renderers and
     * helper depend on it. Keys are copied because removePeer changes the map while iterating.
     */
    fun close() {
        if (!closed.compareAndSet(false, true)) return
        peers.keys.toList().forEach(::removePeer)
        runCatching { camera?.stopCapture() }
        runCatching {
            camera?.dispose()
            texture?.dispose()
        }
        runCatching {
            videoTrack?.dispose()
            videoSource?.dispose()
            audioTrack?.dispose()
            audioSource?.dispose()
            factory?.dispose()
        }
        runCatching {
            audioManager?.mode = AudioManager.MODE_NORMAL
            audioManager?.isSpeakerphoneOn = false
        }
        // Releases every renderer that was initialized, including ones never linked to a peer.
        renderers.forEach { runCatching { it.release() } }
        renderers.clear()
        egl.release()
    }
}
