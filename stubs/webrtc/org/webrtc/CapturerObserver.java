// Plain stand-in for the WebRTC library, for running the app on a JVM (no media, no network).

package org.webrtc;

/** Receives captured frames. No frames are delivered by this stand-in. */
public interface CapturerObserver {
}
