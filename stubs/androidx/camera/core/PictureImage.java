// Part of the CameraX stand-in (see ProcessCameraProvider): what its camera sees, the luminance of
// the picture file named by the system property sentinel.camera, read anew for each frame; a
// black 640x480 frame while there is none.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

final class PictureImage extends Image {
    private final int width, height;
    private final ByteBuffer luma;

    private PictureImage(int width, int height, byte[] luma) {
        this.width = width;
        this.height = height;
        this.luma = ByteBuffer.wrap(luma);
    }

    static PictureImage read() {
        BufferedImage picture = null;
        String path = System.getProperty("sentinel.camera");
        try {
            if (path != null) picture = ImageIO.read(new File(path));
        } catch (Exception e) {
            picture = null;
        }
        if (picture == null) return new PictureImage(640, 480, new byte[640 * 480]);
        int w = picture.getWidth(), h = picture.getHeight();
        byte[] luma = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = picture.getRGB(x, y);
                luma[y * w + x] = (byte) ((((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587
                        + (rgb & 0xFF) * 114) / 1000);
            }
        }
        return new PictureImage(w, h, luma);
    }

    /**
     * CameraX analysis frames come as YUV_420_888 in three planes, while this one gives a single
     * Y8 luminance plane.
     */
    @Override public int getFormat() { return ImageFormat.Y8; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return System.nanoTime(); }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    /**
     * This does nothing, whereas a real Image throws IllegalStateException when it is used after
     * close.
     */
    @Override public void close() {}

    @Override
    public Plane[] getPlanes() {
        return new Plane[] {new Plane() {
            @Override public int getRowStride() { return width; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return luma.duplicate(); }
        }};
    }
}
