// Stand-in for CameraX's ZoomState (see ProcessCameraProvider).
package androidx.camera.core;

public final class ZoomState {
    private final float zoomRatio;

    /**
     * CameraX's ZoomState is an interface that also gives min, max and linear zoom.
     */
    ZoomState(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }
}
