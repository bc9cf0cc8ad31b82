// Stand-in for CameraX's PreviewView (see ProcessCameraProvider): the view the preview would be
// drawn in, and the source of metering points for taps on it.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

public final class PreviewView extends FrameLayout {
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public MeteringPointFactory getMeteringPointFactory() {
        // CameraX's PreviewView also maps through the preview's crop and rotation, while this
        // divides by the view's size only.
        return new MeteringPointFactory(getWidth(), getHeight());
    }
}
