// Plain stand-in for the WebRTC library, for running the app on a JVM (no media, no network).

package org.webrtc;

import android.content.Context;

/** Reports two cameras: "0" faces back, "1" faces front. */
public class Camera2Enumerator {
    static final String BACK_DEVICE = "0";
    static final String FRONT_DEVICE = "1";

    public Camera2Enumerator(Context context) {
    }

    public String[] getDeviceNames() {
        return new String[] {BACK_DEVICE, FRONT_DEVICE};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT_DEVICE.equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return BACK_DEVICE.equals(deviceName);
    }

    /** Returns null for an unknown device name; the events handler may be null. */
    public CameraVideoCapturer createCapturer(
            String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!isFrontFacing(deviceName) && !isBackFacing(deviceName)) {
            return null;
        }
        return new CameraVideoCapturer(deviceName, isFrontFacing(deviceName), eventsHandler);
    }
}
