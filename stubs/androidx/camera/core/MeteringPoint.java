// Stand-in for CameraX's MeteringPoint (see ProcessCameraProvider): a point in the preview,
// 0 to 1 across and down.
package androidx.camera.core;

public final class MeteringPoint {
    public final float x, y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
