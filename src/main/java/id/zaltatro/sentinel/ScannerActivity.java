/*
 * Runs a full-screen QR scanner: CameraX feeds preview and analysis frames, ML Kit looks for a QR
 * code, and the first non-empty value becomes a code that is sent to ApiClient.scan with the saved
 * login token. The reply shows one of two cards. The owner card counts down and then rescans by
 * itself; the not-found card waits for a tap. While either card is shown, the camera is unbound
 * and startCamera will not bind it again. The flags scanning, cameraIdle and showingResult,
 * together with lastScanTime, are read by the analyzer thread and decide whether a frame is
 * examined at all. A main-thread Handler runs the two-minute idle pause and the one-second
 * countdown, and the card contents go into the instance state so they survive recreation.
 */
package id.zaltatro.sentinel;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stays open only when a token is stored under "token" in the "sentinel" preferences; without one,
 * onCreate hands over to LoginActivity before any view or camera is set up.
 */
public class ScannerActivity extends AppCompatActivity {

    /**
     * Request code checked in onRequestPermissionsResult; only a grant under this code starts the
     * camera.
     */
    private static final int REQ_CAMERA = 100;
    /**
     * Minimum gap after a detection before frames are analysed again. For example, a code read at
     * t=0 whose error resets the scanner at t=0.5 s still has frames skipped until t=3 s.
     */
    private static final long COOLDOWN_MS   = 3000;   // jeda antar scan
    /**
     * 2 × 60 × 1000 = 120000 ms with no detection or reset before pauseForIdle unbinds the camera
     * and dims the screen.
     */
    private static final long IDLE_TIMEOUT_MS = 2 * 60 * 1000; // 2 menit idle → jeda kamera
    /**
     * Number of one-second countdownRunnable ticks after an owner card appears; the not-found card
     * has no countdown.
     */
    private static final int  AUTO_RESUME_SECONDS = 10;   // 10 detik setelah hasil muncul → scan lagi

    /**
     * Bundle keys. onSaveInstanceState writes at most one of the two, and the owner JSON wins if
     * both are set.
     */
    private static final String STATE_RESULT    = "lastResult";
    private static final String STATE_NOT_FOUND = "lastNotFound";

    private PreviewView cameraPreview;
    private ScrollView resultCard;
    private LinearLayout notFoundCard, idleOverlay;
    private View waitingPanel;

    // Result card
    private ImageView imgOwnerPhoto;
    private TextView txtOwnerName, txtOwnerCode, txtOwnerUnit;
    private TextView txtDirection, txtDevices, txtScanTime;

    // Not found card
    private TextView txtNotFoundCode;

    private TextView txtUser;
    private TextView txtStatus, txtInstruction;
    private View statusDot;
    private Button btnSwitchCamera, btnOrientation, btnLogout;
    private Button btnRescanFound, btnRescanNotFound;
    private View cameraPausedOverlay;
    private TextView txtCountdownBig, txtCountdownLabel;

    private BarcodeScanner scanner;
    private ExecutorService cameraExec, ioExec;
    private ProcessCameraProvider cameraProvider;
    private Camera camera;
    private android.view.ScaleGestureDetector scaleDetector;
    private boolean torchOn = false;
    private String token;

    /**
     * Bound to the main looper, so every posted runnable (idle pause, countdown ticks, UI updates
     * from callbacks) runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Front lens by default; kept across recreation under the "front" key.
     */
    private boolean useFrontCamera = true;
    /**
     * Read by the analyzer on cameraExec. It is false from a detection until resetScanner, so only
     * one code is handled at a time.
     */
    private boolean scanning = true;
    /**
     * Also checked by the analyzer. Only startCamera clears it, after a successful bind.
     */
    private boolean cameraIdle = false;   // true = kamera di-unbind karena idle
    /**
     * Time of the last detection, compared against COOLDOWN_MS in the analyzer.
     */
    private long lastScanTime = 0;

    /**
     * True while a found or not-found card is shown. startCamera unbinds and returns early while
     * it is set.
     */
    private boolean showingResult    = false;
    private int     countdownLeft    = 0;
    /**
     * Clearing this flag makes a tick that is already queued return without doing anything.
     */
    private boolean countdownRunning = false;
    /**
     * Owner reply as JSON text. The show methods set this field or lastNotFoundKode and null the
     * other, and resetScanner clears both.
     */
    private String  lastResultJson      = null;
    private String  lastNotFoundKode    = null;

    // ── Runnables ──────────────────────────────────────────────────────
    private final Runnable idleRunnable = this::pauseForIdle;

    /**
     * Each tick lowers countdownLeft by one and reposts itself a second later. Starting from 10,
     * the tenth tick reaches 0 and calls resumeScanning, roughly ten seconds after
     * startAutoResume.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override public void run() {
            if (!countdownRunning) return;
            countdownLeft--;
            if (countdownLeft <= 0) {
                countdownRunning = false;
                resumeScanning();
            } else {
                renderCountdown();
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation preference is applied before the layout is inflated.
        OrientationPref.apply(this);
        // Keeps the display awake while scanning; resumeFromIdle adds the flag again after an idle
        // pause.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scanner);

        SharedPreferences prefs = getSharedPreferences("sentinel", MODE_PRIVATE);
        token = prefs.getString("token", null);
        String fullName = prefs.getString("fullName", "Scanner");

        // Returning here leaves the views, scanner and executors unset; onDestroy null-checks the
        // executors and scanner for this case.
        if (token == null) { goToLogin(); return; }

        // Views utama
        cameraPreview     = findViewById(R.id.cameraPreview);
        resultCard        = findViewById(R.id.resultCard);
        notFoundCard      = findViewById(R.id.notFoundCard);
        idleOverlay       = findViewById(R.id.idleOverlay);
        waitingPanel      = findViewById(R.id.waitingPanel);
        cameraPausedOverlay = findViewById(R.id.cameraPausedOverlay);
        txtCountdownBig   = findViewById(R.id.txtCountdownBig);
        txtCountdownLabel = findViewById(R.id.txtCountdownLabel);

        // Result card views
        imgOwnerPhoto     = findViewById(R.id.imgOwnerPhoto);
        txtOwnerName      = findViewById(R.id.txtOwnerName);
        txtOwnerCode      = findViewById(R.id.txtOwnerCode);
        txtOwnerUnit      = findViewById(R.id.txtOwnerUnit);
        txtDirection      = findViewById(R.id.txtDirection);
        txtDevices        = findViewById(R.id.txtDevices);
        txtScanTime       = findViewById(R.id.txtScanTime);
        txtNotFoundCode   = findViewById(R.id.txtNotFoundCode);

        txtUser           = findViewById(R.id.txtUser);
        txtStatus         = findViewById(R.id.txtStatus);
        txtInstruction    = findViewById(R.id.txtInstruction);
        statusDot         = findViewById(R.id.statusDot);
        btnSwitchCamera   = findViewById(R.id.btnSwitchCamera);
        btnOrientation    = findViewById(R.id.btnOrientation);
        btnLogout         = findViewById(R.id.btnLogout);
        btnRescanFound    = findViewById(R.id.btnRescanFound);
        btnRescanNotFound = findViewById(R.id.btnRescanNotFound);

        txtUser.setText(fullName);

        // Detector limited to QR codes, so other barcode formats in view are never reported.
        scanner = BarcodeScanning.getClient(
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());

        // Separate single-thread executors: one analyses frames, the other downloads owner photos,
        // so a slow download never holds up frame analysis.
        cameraExec = Executors.newSingleThreadExecutor();
        ioExec     = Executors.newSingleThreadExecutor();

        // Restores the chosen lens after rotation or resize.
        if (savedInstanceState != null)
            useFrontCamera = savedInstanceState.getBoolean("front", true);

        // Switch kamera
        btnSwitchCamera.setOnClickListener(v -> {
            // Flips the lens and rebinds. startCamera unbinds first, and while a card is shown it
            // does not bind the new lens.
            useFrontCamera = !useFrontCamera;
            torchOn = false; // reset torch saat ganti kamera
            startCamera();
        });
        // Long press switch kamera = nyalakan/matikan lampu
        btnSwitchCamera.setOnLongClickListener(v -> { toggleTorch(); return true; });

        // Pinch-to-zoom + tap-to-focus
        setupCameraGestures();

        // Orientasi — tombol cycle + indikator teks
        btnOrientation.setText(OrientationPref.label(this));
        btnOrientation.setOnClickListener(v -> {
            // Cycles the saved orientation; the button text and toast show the new label.
            OrientationPref.cycle(this);
            btnOrientation.setText(OrientationPref.label(this));
            Toast.makeText(this, OrientationPref.label(this),
                    Toast.LENGTH_SHORT).show();
        });

        // Logout
        btnLogout.setOnClickListener(v -> {
            // Clears every saved preference, including the token, so the next launch also goes to
            // login.
            prefs.edit().clear().apply();
            goToLogin();
        });

        // Idle overlay — tap untuk resume
        idleOverlay.setOnClickListener(v -> resumeFromIdle());
        View btnResumeIdle = findViewById(R.id.btnResumeIdle);
        // The resume button is optional in the layout, hence the null check.
        if (btnResumeIdle != null) btnResumeIdle.setOnClickListener(v -> resumeFromIdle());

        // Tombol scan ulang
        btnRescanFound.setOnClickListener(v -> resumeScanning());
        btnRescanNotFound.setOnClickListener(v -> resumeScanning());

        // Restore state setelah rotasi / resize
        if (savedInstanceState != null) {
            String savedResult   = savedInstanceState.getString(STATE_RESULT);
            String savedNotFound = savedInstanceState.getString(STATE_NOT_FOUND);
            try {
                if (savedResult != null) {
                    scanning = false;
                    showResult(new JSONObject(savedResult));
                } else if (savedNotFound != null) {
                    scanning = false;
                    showNotFound(savedNotFound);
                }
            } catch (Exception ignore) {}
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        } else {
            startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks that the array is non-empty before reading the first result; a denial or empty
        // result only shows a toast and leaves the camera off.
        if (requestCode == REQ_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            Toast.makeText(this, "Izin kamera diperlukan untuk scan",
                    Toast.LENGTH_LONG).show();
        }
    }

    // ── Kamera ────────────────────────────────────────────────────────
    private void startCamera() {
        // Binds preview and analysis for the chosen lens once the process-wide camera provider is
        // ready.
        ListenableFuture<ProcessCameraProvider> future =
                ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor, so binding, view updates and the idle timer all
        // run on the UI thread.
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                // Unbinding comes before the showingResult check, so the camera stays off while a
                // card is shown, and old use cases are cleared before a lens switch.
                cameraProvider.unbindAll();

                if (showingResult) return;

                CameraSelector selector = new CameraSelector.Builder()
                        .requireLensFacing(useFrontCamera
                                ? CameraSelector.LENS_FACING_FRONT
                                : CameraSelector.LENS_FACING_BACK)
                        .build();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(cameraPreview.getSurfaceProvider());

                // Asks for 1280×720 analysis frames; if that size is unavailable, the closest
                // larger size is tried first, then the closest smaller one.
                ResolutionSelector resolution = new ResolutionSelector.Builder()
                        .setResolutionStrategy(new ResolutionStrategy(
                                new Size(1280, 720),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                        .build();

                // Only the newest frame is kept, so frames that arrive while one is being decoded
                // are dropped rather than queued.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setResolutionSelector(resolution)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

                analysis.setAnalyzer(cameraExec, imageProxy -> {
                    // Skip jika bukan scanning state, kamera idle, atau belum cooldown
                    if (!scanning || cameraIdle
                            || System.currentTimeMillis() - lastScanTime < COOLDOWN_MS) {
                        imageProxy.close();
                        return;
                    }
                    android.media.Image media = imageProxy.getImage();
                    if (media == null) { imageProxy.close(); return; }

                    InputImage input = InputImage.fromMediaImage(
                            media, imageProxy.getImageInfo().getRotationDegrees());

                    // The first barcode with a non-empty raw value wins and the rest are ignored.
                    // The frame is closed in the complete listener, so it is released on both
                    // success and failure.
                    scanner.process(input)
                            .addOnSuccessListener(barcodes -> {
                                for (Barcode b : barcodes) {
                                    String raw = b.getRawValue();
                                    if (raw != null && !raw.isEmpty()) {
                                        onQrDetected(raw);
                                        break;
                                    }
                                }
                            })
                            .addOnCompleteListener(t -> imageProxy.close());
                });

                // Binds to this activity's lifecycle, so CameraX stops and starts the camera with
                // the activity.
                camera = cameraProvider.bindToLifecycle(this, selector, preview, analysis);
                // A fresh bind clears the idle state, turns the torch flag off and hands
                // brightness back to the system before the idle timer restarts.
                cameraIdle = false;
                torchOn = false;            // reset lampu saat kamera baru start
                setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);   // reset brightness override
                startContinuousAutoFocus();
                setStatus("Siap scan", true);
                resetIdleTimer();
            } catch (Exception ex) {
                setStatus("Kamera error", false);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    // ── Pinch-to-zoom + Tap-to-focus ─────────────────────────────────
    private void setupCameraGestures() {
        // Each scale callback multiplies the current ratio by the gesture factor; for example, 2.0
        // × 1.1 sets 2.2. No zoom happens before the camera reports a zoom state.
        scaleDetector = new android.view.ScaleGestureDetector(this,
                new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(@NonNull android.view.ScaleGestureDetector d) {
                        if (camera == null) return true;
                        androidx.camera.core.ZoomState zs =
                                camera.getCameraInfo().getZoomState().getValue();
                        if (zs == null) return true;
                        float ratio = zs.getZoomRatio() * d.getScaleFactor();
                        camera.getCameraControl().setZoomRatio(ratio);
                        return true;
                    }
                });

        // Every touch goes to the scale detector. A single-finger lift also focuses and meters at
        // that point, and returning true consumes all touches on the preview.
        cameraPreview.setOnTouchListener((v, event) -> {
            scaleDetector.onTouchEvent(event);
            // Hanya tap-to-focus saat ACTION_UP dan bukan multi-touch
            if (event.getAction() == MotionEvent.ACTION_UP
                    && camera != null
                    && event.getPointerCount() == 1) {
                androidx.camera.core.MeteringPointFactory factory =
                        cameraPreview.getMeteringPointFactory();
                androidx.camera.core.MeteringPoint point =
                        factory.createPoint(event.getX(), event.getY());
                camera.getCameraControl().startFocusAndMetering(
                        new androidx.camera.core.FocusMeteringAction.Builder(point).build());
                // Reports the tap as a click for accessibility services.
                v.performClick();
            }
            return true;
        });
    }

    // ── Torch / lampu kamera ─────────────────────────────────────────
    private void toggleTorch() {
        // Needs a bound camera with a flash unit. torchOn is a local guess that startCamera and a
        // lens switch reset to off.
        if (camera == null || !camera.getCameraInfo().hasFlashUnit()) {
            Toast.makeText(this, "Kamera ini tidak punya lampu",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        torchOn = !torchOn;
        camera.getCameraControl().enableTorch(torchOn);
        Toast.makeText(this,
                torchOn ? "Lampu nyala" : "Lampu mati",
                Toast.LENGTH_SHORT).show();
    }

    // ── Continuous autofocus ──────────────────────────────────────────
    // Stub yang dipanggil saat kamera start dan saat jeda/pause.
    private void startContinuousAutoFocus() { }
    private void stopContinuousAutoFocus()  { }

    // ── Idle timer ────────────────────────────────────────────────────
    private void resetIdleTimer() {
        // Removing before posting keeps at most one pending idle callback, and each call restarts
        // the full 120-second window.
        handler.removeCallbacks(idleRunnable);
        handler.postDelayed(idleRunnable, IDLE_TIMEOUT_MS);
    }

    private void pauseForIdle() {
        // Guards against a second pause, which would unbind again and reapply the dim brightness.
        if (cameraIdle) return;
        cameraIdle = true;
        // Matikan kamera sepenuhnya saat idle
        if (cameraProvider != null) cameraProvider.unbindAll();
        stopContinuousAutoFocus();
        idleOverlay.setVisibility(View.VISIBLE);
        setStatus("Dijeda", false);
        // Turunkan brightness layar ke minimum
        setScreenBrightness(0.05f);
    }

    private void resumeFromIdle() {
        // Hides the overlay and restores brightness. startCamera then rebinds, clears cameraIdle
        // and starts a new idle window.
        idleOverlay.setVisibility(View.GONE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pulihkan brightness otomatis (system managed)
        setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        startCamera();   // rebind kamera dari awal
    }

    // ── QR Detected ───────────────────────────────────────────────────
    private void onQrDetected(String rawValue) {
        // Stamps the cooldown and blocks further detections before the network call, then restarts
        // the idle window.
        lastScanTime = System.currentTimeMillis();
        scanning = false;
        resetIdleTimer();

        // The value is uppercased before matching, and the pattern ignores case. For example,
        // "…?kode=ab%2012&x=1" becomes "?KODE=AB%2012&X=1", the group stops at '&' to give
        // "AB%2012", and decoding yields "AB 12". A value with no kode parameter is sent trimmed
        // and uppercased.
        String kode = rawValue.trim().toUpperCase();
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[?&]kode=([^&]+)", java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(kode);
        // The one-argument URLDecoder.decode uses the platform default charset, and it turns '+'
        // into a space. A value with a malformed % escape is looked up as it is written.
        if (m.find()) {
            try { kode = URLDecoder.decode(m.group(1)); } catch (IllegalArgumentException e) { kode = m.group(1); }
        }

        // Captured copy for the callbacks, so a not-found card shows the code that was actually
        // sent.
        final String finalKode = kode;
        handler.post(() -> {
            setStatus("Memproses...", true);
            txtInstruction.setVisibility(View.GONE);
        });

        // A false "found" shows the not-found card. A missing or non-boolean "found" throws and
        // ends on the same card.
        ApiClient.scan(token, kode, new ApiClient.Callback() {
            @Override public void onResult(JSONObject json) {
                try {
                    boolean found = json.getBoolean("found");
                    if (!found) {
                        showNotFound(finalKode);
                    } else {
                        showResult(json);
                    }
                } catch (Exception e) {
                    showNotFound(finalKode);
                }
            }

            @Override public void onError(String msg) {
                // An unauthorized reply logs the user out the same way the logout button does.
                if ("UNAUTHORIZED".equals(msg)) {
                    getSharedPreferences("sentinel", MODE_PRIVATE).edit().clear().apply();
                    goToLogin();
                    return;
                }
                // Any other error shows the message and re-enables scanning. The camera was not
                // unbound on this path, so analysis resumes once the cooldown has passed.
                handler.post(() -> {
                    Toast.makeText(ScannerActivity.this, msg, Toast.LENGTH_SHORT).show();
                    resetScanner();
                });
            }
        });
    }

    // ── Tampilkan hasil ditemukan ─────────────────────────────────────
    private void showResult(JSONObject json) {
        try {
            // "owner" is required; without it, the catch below resets the scanner and no card
            // state is recorded. The state fields are set only after it is read.
            JSONObject owner = json.getJSONObject("owner");
            // Set before the UI post, so a startCamera call in the meantime will not rebind.
            showingResult = true;
            lastResultJson = json.toString();
            lastNotFoundKode = null;

            handler.post(() -> {
                // Direction badge
                txtDirection.setText("MASUK");
                android.graphics.drawable.GradientDrawable badge =
                        new android.graphics.drawable.GradientDrawable();
                badge.setCornerRadius(16f);
                badge.setColor(0xFF0D3320);
                badge.setStroke(3, 0xFF34D399);
                txtDirection.setTextColor(0xFF34D399);
                txtDirection.setBackground(badge);

                // Owner info
                txtOwnerName.setText(owner.optString("name", "-"));
                txtOwnerCode.setText(owner.optString("code", ""));
                String unit = owner.optString("unit", "-");
                // The unit line is hidden when the unit is absent, "-" or empty.
                if (!"-".equals(unit) && !unit.isEmpty()) {
                    txtOwnerUnit.setText(unit);
                    txtOwnerUnit.setVisibility(View.VISIBLE);
                } else {
                    txtOwnerUnit.setVisibility(View.GONE);
                }

                // Foto — sembunyikan dulu, tampilkan setelah berhasil di-decode
                imgOwnerPhoto.setVisibility(View.GONE);
                imgOwnerPhoto.setImageBitmap(null);

                // Devices
                try {
                    // Lists one device per line as "brand model (color)", leaving out the
                    // parentheses when color is empty; e.g. two devices give two lines. A device
                    // missing brand or model throws and replaces the whole list with the empty
                    // text.
                    JSONArray devices = json.getJSONArray("devices");
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject d = devices.getJSONObject(i);
                        if (i > 0) sb.append("\n");
                        sb.append(d.getString("brand")).append(" ").append(d.getString("model"));
                        String color = d.optString("color", "");
                        if (!color.isEmpty()) sb.append(" (").append(color).append(")");
                    }
                    txtDevices.setText(sb.length() > 0 ? sb.toString() : "Tidak ada perangkat");
                } catch (Exception e) {
                    txtDevices.setText("Tidak ada perangkat");
                }

                // Scan time
                txtScanTime.setText("Scan: " + json.optString("scanned_at", "-"));
                // A "duplicate" flag in the reply appends a marker to the scan time.
                if (json.optBoolean("duplicate", false))
                    txtScanTime.setText(txtScanTime.getText() + " (duplikat)");

                // UI state
                notFoundCard.setVisibility(View.GONE);
                if (waitingPanel != null) waitingPanel.setVisibility(View.GONE);
                txtInstruction.setVisibility(View.GONE);
                resultCard.setVisibility(View.VISIBLE);
                resultCard.setAlpha(0f);
                resultCard.animate().alpha(1f).setDuration(250).start();
                resultCard.scrollTo(0, 0);
                setStatus("MASUK", true);

                // Matikan kamera saat hasil tampil
                if (cameraProvider != null) cameraProvider.unbindAll();

                // The idle pause is cancelled because the countdown now decides when scanning
                // resumes.
                handler.removeCallbacks(idleRunnable);
                // Auto-resume setelah AUTO_RESUME_SECONDS detik
                startAutoResume();
            });

            // Load foto dari URL di background thread
            String photoUrl = owner.optString("photo", null);
            // The photo is put only on the card it was loaded for, not on a newer one.
            final String photoFor = lastResultJson;
            if (photoUrl != null && !photoUrl.isEmpty() && !"null".equals(photoUrl)) {
                ioExec.execute(() -> {
                    java.net.HttpURLConnection conn = null;
                    try {
                        java.net.URL url = new java.net.URL(photoUrl);
                        conn = (java.net.HttpURLConnection) url.openConnection();
                        // Connect and read each time out after 3 s; any failure leaves the photo
                        // hidden.
                        conn.setConnectTimeout(3000);
                        conn.setReadTimeout(3000);
                        java.io.InputStream is = conn.getInputStream();
                        android.graphics.Bitmap bmp =
                                android.graphics.BitmapFactory.decodeStream(is);
                        is.close();
                        if (bmp != null) {
                            handler.post(() -> {
                                // A reset sets lastResultJson to null and a new scan replaces it,
                                // so a late bitmap fails this check and is dropped.
                                if (!photoFor.equals(lastResultJson)) return;
                                android.graphics.drawable.GradientDrawable circle =
                                        new android.graphics.drawable.GradientDrawable();
                                circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                                circle.setColor(0xFF163470);
                                // Pakai outline clip agar ImageView di-clip bulat
                                imgOwnerPhoto.setClipToOutline(true);
                                imgOwnerPhoto.setOutlineProvider(
                                        new android.view.ViewOutlineProvider() {
                                            @Override
                                            public void getOutline(View view,
                                                                   android.graphics.Outline outline) {
                                                // The oval is recomputed from the view's current
                                                // width and height each time the outline is
                                                // requested.
                                                outline.setOval(0, 0,
                                                        view.getWidth(), view.getHeight());
                                            }
                                        });
                                imgOwnerPhoto.setImageBitmap(bmp);
                                imgOwnerPhoto.setVisibility(View.VISIBLE);
                            });
                        }
                    } catch (Exception ignore) { /* foto load gagal, tidak apa-apa */ }
                    finally { if (conn != null) conn.disconnect(); }
                });
            }

        } catch (Exception e) {
            handler.post(this::resetScanner);
        }
    }

    // ── Tampilkan hasil tidak ditemukan ───────────────────────────────
    private void showNotFound(String kode) {
        // Unlike the owner card, this card has no countdown; scanning resumes only through
        // btnRescanNotFound.
        showingResult = true;
        lastResultJson = null;
        lastNotFoundKode = kode;
        handler.post(() -> {
            // Stops a countdown left from an earlier owner card, so it cannot restart scanning
            // behind this card.
            stopAutoResume();  // hentikan countdown resultCard
            txtNotFoundCode.setText("Kode: " + kode);
            resultCard.setVisibility(View.GONE);
            if (waitingPanel != null) waitingPanel.setVisibility(View.GONE);
            txtInstruction.setVisibility(View.GONE);
            // Tampilkan overlay "Kamera Dijeda" tanpa countdown
            if (cameraPausedOverlay != null) {
                // The dash replaces the countdown number, and the label asks for a tap instead.
                txtCountdownBig.setText("—");
                txtCountdownLabel.setText("Kamera dijeda, ketuk Mulai Scan Lagi");
                cameraPausedOverlay.setVisibility(View.VISIBLE);
            }
            notFoundCard.setVisibility(View.VISIBLE);
            notFoundCard.setAlpha(0f);
            notFoundCard.animate().alpha(1f).setDuration(250).start();
            setStatus("Tidak ditemukan", false);
            // The camera is unbound and the idle pause cancelled, as with the owner card.
            if (cameraProvider != null) cameraProvider.unbindAll();
            handler.removeCallbacks(idleRunnable);
        });
    }

    // ── Reset scanner ─────────────────────────────────────────────────
    private void resetScanner() {
        // Must run on the UI thread, since it touches views. It re-enables frame analysis but does
        // not rebind the camera; resumeScanning adds that.
        stopAutoResume();
        showingResult = false;
        lastResultJson = null;
        lastNotFoundKode = null;
        resultCard.setVisibility(View.GONE);
        notFoundCard.setVisibility(View.GONE);
        if (cameraPausedOverlay != null) cameraPausedOverlay.setVisibility(View.GONE);
        if (waitingPanel != null) waitingPanel.setVisibility(View.VISIBLE);
        txtInstruction.setVisibility(View.VISIBLE);
        imgOwnerPhoto.setImageBitmap(null);
        imgOwnerPhoto.setVisibility(View.GONE); // reset foto saat reset scanner
        scanning = true;
        setStatus("Siap scan", true);
        resetIdleTimer();
    }

    // ── Auto-resume countdown ─────────────────────────────────────────
    private void startAutoResume() {
        // Removing any pending tick first keeps a single countdown chain. The first number shows
        // at once and the first tick follows one second later.
        handler.removeCallbacks(countdownRunnable);
        countdownLeft = AUTO_RESUME_SECONDS;
        countdownRunning = true;
        // Tampilkan overlay "Kamera Dijeda" dengan countdown besar
        if (cameraPausedOverlay != null) {
            txtCountdownLabel.setText("Kamera aktif kembali otomatis");
            cameraPausedOverlay.setVisibility(View.VISIBLE);
        }
        renderCountdown();
        handler.postDelayed(countdownRunnable, 1000);
    }

    private void stopAutoResume() {
        // Cancels the pending tick and clears the number from the button label.
        countdownRunning = false;
        handler.removeCallbacks(countdownRunnable);
        btnRescanFound.setText("▶  MULAI SCAN");
    }

    private void renderCountdown() {
        // Shows the remaining seconds both on the rescan button and on the large overlay number.
        btnRescanFound.setText("▶  MULAI SCAN (" + countdownLeft + ")");
        if (txtCountdownBig != null) txtCountdownBig.setText(String.valueOf(countdownLeft));
    }

    // ── Resume scanning ───────────────────────────────────────────────
    private void resumeScanning() {
        // The reset must come first. It clears showingResult, and without that, startCamera would
        // unbind and return without binding.
        resetScanner();
        startCamera();
    }

    // ── Brightness layar ──────────────────────────────────────────────
    private void setScreenBrightness(float value) {
        // Sets the window brightness override: 0.05f dims the screen during an idle pause, and
        // BRIGHTNESS_OVERRIDE_NONE returns control to the system setting.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = value;
        getWindow().setAttributes(lp);
    }

    // ── Status ────────────────────────────────────────────────────────
    private void setStatus(String text, boolean green) {
        // Builds a new oval drawable on each call, using one of two fill colors depending on
        // green.
        txtStatus.setText(text);
        android.graphics.drawable.GradientDrawable dot =
                new android.graphics.drawable.GradientDrawable();
        dot.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        dot.setColor(green ? 0xFF34D399 : 0xFFF87171);
        statusDot.setBackground(dot);
    }

    // ── Navigation ────────────────────────────────────────────────────
    private void goToLogin() {
        // Finishing removes the scanner, so back from login does not return to it.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    // ── Lifecycle ─────────────────────────────────────────────────────
    @Override protected void onResume() {
        super.onResume();
        // Restarts the owner-card countdown that onPause stopped. startAutoResume resets it to the
        // full 10 seconds, not to where it left off.
        if (lastResultJson != null && resultCard != null
                && resultCard.getVisibility() == View.VISIBLE
                && !countdownRunning) {
            startAutoResume();
        }
        // During an idle pause, screen-on and the idle timer are left alone until the user
        // resumes.
        if (!cameraIdle) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The idle timer that onPause removed starts again while the camera scans.
            if (!showingResult && camera != null) resetIdleTimer();
        }
    }

    @Override protected void onPause() {
        // Cancels the idle pause and the countdown, so neither fires while the activity is in the
        // background.
        handler.removeCallbacks(idleRunnable);
        stopContinuousAutoFocus();
        if (countdownRunning) {
            countdownRunning = false;
            handler.removeCallbacks(countdownRunnable);
        }
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lens choice is always saved; card state is saved only while a card is shown.
        outState.putBoolean("front", useFrontCamera);
        if (lastResultJson != null)
            outState.putString(STATE_RESULT, lastResultJson);
        else if (lastNotFoundKode != null)
            outState.putString(STATE_NOT_FOUND, lastNotFoundKode);
    }

    @Override protected void onDestroy() {
        // Drops pending callbacks, shuts down both executors and closes the ML Kit detector.
        handler.removeCallbacks(idleRunnable);
        handler.removeCallbacks(countdownRunnable);
        if (cameraExec != null) cameraExec.shutdown();
        if (ioExec     != null) ioExec.shutdown();
        if (scanner    != null) scanner.close();
        super.onDestroy();
    }

    /**
     * Back sends the task to the background instead of finishing, so the scanner is not closed by
     * mistake.
     */
    @Override public void onBackPressed() { moveTaskToBack(true); }
}
