// Stand-in for ML Kit's InputImage (see BarcodeScanner): a camera frame.
package com.google.mlkit.vision.common;

import android.media.Image;

public final class InputImage {
    private final Image image;

    private InputImage(Image image) {
        this.image = image;
    }

    /** A QR code reads at any rotation, so the frame is kept as it is. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image);
    }

    public Image getMediaImage() {
        return image;
    }
}
