// Stand-in for CameraX's ImageAnalysis (see ProcessCameraProvider): while bound and its owner is
// started, it hands the analyzer one frame at a time, the next only after the last is closed.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.lifecycle.Lifecycle;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ImageAnalysis {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    private static final long FRAME_MS = 50;
    private static final ScheduledExecutorService sensor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "camera-stand-in");
                t.setDaemon(true);
                return t;
            });

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private volatile Object run;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void start(Lifecycle lifecycle) {
        Object thisRun = new Object();
        run = thisRun;
        next(thisRun, lifecycle, 0);
    }

    public void stop() {
        run = null;
    }

    private void next(Object thisRun, Lifecycle lifecycle, long delayMs) {
        sensor.schedule(() -> {
            if (run != thisRun || lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) return;
            if (analyzer == null || !lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                next(thisRun, lifecycle, FRAME_MS);
                return;
            }
            ImageProxy frame = new ImageProxy(PictureImage.read(),
                    () -> next(thisRun, lifecycle, FRAME_MS));
            try {
                executor.execute(() -> analyzer.analyze(frame));
            } catch (RejectedExecutionException e) {
                run = null;
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        public Builder setResolutionSelector(ResolutionSelector selector) {
            // Ignored here, while CameraX picks the analysis resolution from the selector.
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            // Ignored here; frames are paced only by each frame's close.
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
