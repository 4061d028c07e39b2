// Plain stand-in for the WebRTC library, for running the app on a JVM (no media, no network).

package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A plain SurfaceView that only records how it was set up; nothing is drawn. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized;
    private boolean mirror;
    private boolean hardwareScalerEnabled;
    private RendererCommon.ScalingType scalingType;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /** Both arguments may be null. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        initialized = true;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScalerEnabled = enabled;
    }

    public void release() {
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isMirror() {
        return mirror;
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    public boolean isHardwareScalerEnabled() {
        return hardwareScalerEnabled;
    }
}
