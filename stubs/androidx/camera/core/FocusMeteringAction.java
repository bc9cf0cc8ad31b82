// Stand-in for CameraX's FocusMeteringAction (see ProcessCameraProvider).
package androidx.camera.core;

public final class FocusMeteringAction {
    /**
     * Only the point is kept, without CameraX's metering modes.
     */
    final MeteringPoint point;

    private FocusMeteringAction(MeteringPoint point) {
        this.point = point;
    }

    public static final class Builder {
        private final MeteringPoint point;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(point);
        }
    }
}
