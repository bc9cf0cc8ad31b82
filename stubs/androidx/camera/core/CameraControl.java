// Stand-in for CameraX's CameraControl (see ProcessCameraProvider): zoom, torch and focus change
// the stand-in camera's state.
package androidx.camera.core;

public final class CameraControl {
    private final CameraInfo info;
    private boolean torchOn;
    private MeteringPoint focusPoint;

    CameraControl(CameraInfo info) {
        this.info = info;
    }

    /** Clamped to the lens's range, as CameraX does; call it on the main thread. */
    public void setZoomRatio(float ratio) {
        info.zoom.setValue(new ZoomState(Math.max(1f, Math.min(info.maxZoomRatio(), ratio))));
    }

    public void enableTorch(boolean on) {
        // Throws at once here when the lens has no flash unit; CameraX instead returns a future
        // that fails.
        if (!info.hasFlashUnit()) throw new IllegalStateException("No flash unit");
        torchOn = on;
    }

    public void startFocusAndMetering(FocusMeteringAction action) {
        focusPoint = action.point;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public MeteringPoint getFocusPoint() {
        return focusPoint;
    }
}
