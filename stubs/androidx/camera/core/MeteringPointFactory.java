// Stand-in for CameraX's MeteringPointFactory (see ProcessCameraProvider): maps a view's pixels
// to the preview's 0..1 coordinates.
package androidx.camera.core;

public final class MeteringPointFactory {
    private final float width, height;

    public MeteringPointFactory(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint(x / width, y / height);
    }
}
