// Stand-in for CameraX's Preview (see ProcessCameraProvider): this host draws no camera picture.
package androidx.camera.core;

public final class Preview {
    public interface SurfaceProvider {}

    /**
     * The provider is ignored here, whereas CameraX streams preview frames to it.
     */
    public void setSurfaceProvider(SurfaceProvider provider) {}

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
