// Stand-in for CameraX (androidx.camera), whose camera device can't be had in this host: its one
// "camera" sees the picture file named by the system property sentinel.camera.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private Camera camera;
    private ImageAnalysis analysis;

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /** Binds the selected lens; frames flow to the analyzer while the owner is started. */
    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector,
                                               Preview preview, ImageAnalysis analysis) {
        // Each bind drops the one before it, whereas CameraX keeps the use cases already bound and
        // adds these to them.
        unbindAll();
        camera = new Camera(selector.getLensFacing());
        this.analysis = analysis;
        analysis.start(owner.getLifecycle());
        return camera;
    }

    public synchronized void unbindAll() {
        if (analysis != null) analysis.stop();
        analysis = null;
        camera = null;
    }

    /** The camera bound now, or null: what a test or a try looks at. */
    public synchronized Camera getBoundCamera() {
        return camera;
    }
}
