// Stand-in for ML Kit's barcode scanner, whose detector is Android-native code: it hands each
// frame's luminance to ZXing off the main thread and answers through a Play services Task, whose
// listeners run on the main thread.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BarcodeScanner implements AutoCloseable {
    private final BarcodeScannerOptions options;
    private final ExecutorService detector = Executors.newSingleThreadExecutor();

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage input) {
        return Tasks.call(detector, () -> detect(input.getMediaImage()));
    }

    private List<Barcode> detect(Image image) {
        // Only QR codes are looked for here, whereas ML Kit also reads the other formats the
        // options ask for.
        if ((options.formats & Barcode.FORMAT_QR_CODE) == 0) return Collections.emptyList();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] luma = new byte[buffer.remaining()];
        buffer.get(luma);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luma, plane.getRowStride(),
                image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // At most one code is found per frame, whereas ML Kit returns every barcode it finds.
            return Collections.singletonList(new Barcode(text));
        } catch (ReaderException e) {
            return Collections.emptyList();
        }
    }

    @Override
    public void close() {
        detector.shutdown();
    }
}
