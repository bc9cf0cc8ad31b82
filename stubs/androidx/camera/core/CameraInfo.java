// Stand-in for CameraX's CameraInfo (see ProcessCameraProvider): the back lens has a flash unit
// and zooms 1x to 8x, the front lens has none and zooms 1x to 4x.
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class CameraInfo {
    private final int lensFacing;
    final MutableLiveData<ZoomState> zoom = new MutableLiveData<>(new ZoomState(1f));

    CameraInfo(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public int getLensFacing() {
        return lensFacing;
    }

    /**
     * Fixed by the lens here, while CameraX reports the device's actual flash hardware.
     */
    public boolean hasFlashUnit() {
        return lensFacing == CameraSelector.LENS_FACING_BACK;
    }

    public LiveData<ZoomState> getZoomState() {
        return zoom;
    }

    float maxZoomRatio() {
        return hasFlashUnit() ? 8f : 4f;
    }
}
