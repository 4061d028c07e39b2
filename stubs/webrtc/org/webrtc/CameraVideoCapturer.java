// Plain stand-in for the WebRTC library, for running the app on a JVM (no media, no network).

package org.webrtc;

import android.content.Context;

/** A pretend camera: it only records whether capture is running and which way it faces. */
public class CameraVideoCapturer {
    public interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private final CameraEventsHandler eventsHandler;
    private String deviceName;
    private boolean frontFacing;
    private boolean capturing;

    CameraVideoCapturer(String deviceName, boolean frontFacing, CameraEventsHandler eventsHandler) {
        this.deviceName = deviceName;
        this.frontFacing = frontFacing;
        this.eventsHandler = eventsHandler;
    }

    public void initialize(
            SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
    }

    public void startCapture(int width, int height, int framerate) {
        if (capturing) {
            return;
        }
        capturing = true;
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(deviceName);
        }
    }

    public void stopCapture() {
        if (!capturing) {
            return;
        }
        capturing = false;
        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    /** Flips between the front and back camera; a null handler is allowed. */
    public void switchCamera(CameraSwitchHandler switchHandler) {
        frontFacing = !frontFacing;
        deviceName = frontFacing ? Camera2Enumerator.FRONT_DEVICE : Camera2Enumerator.BACK_DEVICE;
        if (switchHandler != null) {
            switchHandler.onCameraSwitchDone(frontFacing);
        }
    }

    public boolean isScreencast() {
        return false;
    }

    public void dispose() {
        stopCapture();
    }
}
