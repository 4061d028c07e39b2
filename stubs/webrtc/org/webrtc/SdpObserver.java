// Plain stand-in for the WebRTC library, for running the app on a JVM (no media, no network).

package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription desc);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
