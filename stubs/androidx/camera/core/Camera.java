// Stand-in for CameraX's Camera (see ProcessCameraProvider): one bound lens.
package androidx.camera.core;

public final class Camera {
    private final CameraInfo info;
    private final CameraControl control;

    public Camera(int lensFacing) {
        info = new CameraInfo(lensFacing);
        control = new CameraControl(info);
    }

    public CameraInfo getCameraInfo() {
        return info;
    }

    public CameraControl getCameraControl() {
        return control;
    }
}
