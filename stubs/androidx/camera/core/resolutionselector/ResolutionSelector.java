// Stand-in for CameraX's ResolutionSelector (see ProcessCameraProvider): the stand-in camera has
// one size, its picture's, so every strategy selects it.
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
    public static final class Builder {
        public Builder setResolutionStrategy(ResolutionStrategy strategy) {
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector();
        }
    }
}
