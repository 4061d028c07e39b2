// Plain stand-in for the WebRTC library, for running the app on a JVM (no media, no network).

package org.webrtc;

/** Something a VideoTrack can render into. No frames are delivered by this stand-in. */
public interface VideoSink {
}
