// Plain stand-in for the WebRTC library, for running the app on a JVM (no media, no network).

package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * A pretend peer connection. Offers and answers list the added tracks as m= lines, one host
 * candidate on 127.0.0.1 is reported after the local description is set, and ICE goes CHECKING
 * then CONNECTED once both descriptions are set and a remote candidate was added. All callbacks
 * run synchronously on the calling thread.
 */
public class PeerConnection {
    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    /** Never reported by this stand-in. */
    public enum SignalingState {
    }

    /** Never reported by this stand-in. */
    public enum IceGatheringState {
    }

    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onTrack(RtpTransceiver transceiver);
    }

    /** The servers are accepted but never contacted. */
    public static class IceServer {
        private IceServer() {
        }

        public static Builder builder(String uri) {
            return new Builder();
        }

        public static Builder builder(List<String> urls) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {
            }

            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        /**
         * The server list is dropped, whereas the library's configuration keeps it in its
         * iceServers field.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private static final String LOCAL_CANDIDATE =
            "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";

    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final List<String> localStreamIds = new ArrayList<>();
    private final List<MediaStreamTrack> remoteTracks = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int remoteCandidates;
    private boolean localCandidateSent;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /** A null track, or any call after close, is ignored. */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (this) {
            // The library throws a NullPointerException for a null track or a null stream id list
            // rather than ignoring it, and returns an RtpSender, which this void method does not;
            // here a missing id list becomes "-".
            if (closed || track == null) {
                return;
            }
            localTracks.add(track);
            localStreamIds.add(streamIds == null || streamIds.isEmpty() ? "-" : streamIds.get(0));
        }
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String text;
        synchronized (this) {
            text = closed ? null : describeLocalTracks();
        }
        if (text == null) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, text));
        }
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String error = null;
        String text = null;
        synchronized (this) {
            if (closed) {
                error = "PeerConnection is closed";
            } else if (remoteDescription == null
                    || remoteDescription.type != SessionDescription.Type.OFFER) {
                error = "No remote offer to answer";
            } else {
                text = describeLocalTracks();
            }
        }
        if (error != null) {
            sdpObserver.onCreateFailure(error);
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, text));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        String error = null;
        boolean sendCandidate = false;
        synchronized (this) {
            if (closed) {
                error = "PeerConnection is closed";
            } else if (description == null) {
                error = "No description";
            } else {
                // Any description is stored as given, without parsing or checking its type against
                // the signaling state, whereas the library rejects malformed or out-of-order
                // descriptions.
                localDescription = description;
                sendCandidate = !localCandidateSent;
                localCandidateSent = true;
            }
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        sdpObserver.onSetSuccess();
        if (sendCandidate && !isClosed()) {
            observer.onIceCandidate(new IceCandidate("0", 0, LOCAL_CANDIDATE));
        }
        maybeConnect();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        String error = null;
        List<MediaStreamTrack> added = new ArrayList<>();
        synchronized (this) {
            if (closed) {
                error = "PeerConnection is closed";
            } else if (description == null) {
                error = "No description";
            } else {
                remoteDescription = description;
                List<String[]> sections = mediaSections(description.description);
                // Only sections beyond those already seen bring new remote tracks.
                for (int i = remoteTracks.size(); i < sections.size(); i++) {
                    String kind = sections.get(i)[0];
                    String id = sections.get(i)[1] != null ? sections.get(i)[1] : "remote-" + kind + "-" + i;
                    MediaStreamTrack track = "video".equals(kind) ? new VideoTrack(id) : new AudioTrack(id);
                    remoteTracks.add(track);
                    added.add(track);
                }
            }
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        for (MediaStreamTrack track : added) {
            RtpReceiver receiver = new RtpReceiver(track);
            // The streams array is always empty here, whereas the library passes the streams named
            // by the description's msid lines.
            observer.onAddTrack(receiver, new MediaStream[0]);
            observer.onTrack(new RtpTransceiver(receiver));
        }
        sdpObserver.onSetSuccess();
        maybeConnect();
    }

    /** Returns true when accepted; like the real library, a candidate needs the remote description first. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || candidate == null || remoteDescription == null) {
                return false;
            }
            remoteCandidates++;
        }
        maybeConnect();
        return true;
    }

    /** Moves ICE to CLOSED, reported once; later calls do nothing or fail. */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            iceState = IceConnectionState.CLOSED;
        }
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    /** Closes if needed, disposes the remote tracks and forgets the local ones. */
    public void dispose() {
        close();
        List<MediaStreamTrack> remote;
        synchronized (this) {
            remote = new ArrayList<>(remoteTracks);
            remoteTracks.clear();
            localTracks.clear();
            localStreamIds.clear();
        }
        for (MediaStreamTrack track : remote) {
            track.dispose();
        }
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    private void maybeConnect() {
        synchronized (this) {
            if (iceState != IceConnectionState.NEW || localDescription == null
                    || remoteDescription == null || remoteCandidates == 0) {
                return;
            }
            iceState = IceConnectionState.CHECKING;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        synchronized (this) {
            if (iceState != IceConnectionState.CHECKING) {
                return;
            }
            iceState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private String describeLocalTracks() {
        // The text is only a skeleton of session, m=, mid and msid lines, with no ICE credentials,
        // fingerprint or codec details, unlike the full SDP the library generates.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < localTracks.size(); i++) {
            MediaStreamTrack track = localTracks.get(i);
            sdp.append("m=").append(track.kind()).append(" 9 RTP/AVP 0\r\n");
            sdp.append("a=mid:").append(i).append("\r\n");
            sdp.append("a=msid:").append(localStreamIds.get(i)).append(' ').append(track.id()).append("\r\n");
        }
        return sdp.toString();
    }

    /** The audio and video sections of a description, each as {kind, track id or null}. */
    private static List<String[]> mediaSections(String text) {
        List<String[]> sections = new ArrayList<>();
        if (text == null) {
            return sections;
        }
        String[] current = null;
        for (String line : text.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2).split(" ")[0];
                current = "audio".equals(kind) || "video".equals(kind) ? new String[] {kind, null} : null;
                if (current != null) {
                    sections.add(current);
                }
            } else if (current != null && line.startsWith("a=msid:")) {
                String[] parts = line.substring("a=msid:".length()).trim().split(" ");
                if (parts.length > 1) {
                    current[1] = parts[1];
                }
            }
        }
        return sections;
    }
}
