// Plain stand-in for the WebRTC library, for running the app on a JVM (no media, no network).

package org.webrtc;

public final class RendererCommon {
    private RendererCommon() {
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL
    }

    /** Renderer callbacks; nothing is ever reported by this stand-in. */
    public interface RendererEvents {
    }
}
