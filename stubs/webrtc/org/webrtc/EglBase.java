// Plain stand-in for the WebRTC library, for running the app on a JVM (no media, no network).

package org.webrtc;

/** No EGL is used; this only hands out a shared context object. */
public class EglBase {
    /** Opaque context shared by renderers, codec factories and texture helpers. */
    public interface Context {
    }

    private final Context context = new Context() {
    };

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
