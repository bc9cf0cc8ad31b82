// Stand-in for CameraX's ImageProxy (see ImageAnalysis): one frame, closed once.
package androidx.camera.core;

import android.media.Image;

public final class ImageProxy implements AutoCloseable {
    private static final ImageInfo UPRIGHT = new ImageInfo(0);

    private final Image image;
    private Runnable onClose;

    ImageProxy(Image image, Runnable onClose) {
        this.image = image;
        this.onClose = onClose;
    }

    public Image getImage() {
        return image;
    }

    public ImageInfo getImageInfo() {
        // Always rotation 0 here; CameraX gives each frame's actual rotation.
        return UPRIGHT;
    }

    @Override
    public synchronized void close() {
        if (onClose == null) return;
        image.close();
        onClose.run();
        onClose = null;
    }
}
