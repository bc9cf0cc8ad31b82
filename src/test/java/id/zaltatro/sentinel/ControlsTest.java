/*
 * Checks the scanner screen's controls against the camera classes under stubs. It covers the
 * camera permission request and both answers, lens switching and torch toggling on one button,
 * pinch zoom and tap to focus on the preview, and the orientation button, whose choice is saved
 * and applied on the next start. It also covers logout, the two-minute idle pause, and what
 * survives recreating the activity. Most tests grant the camera permission before logging in,
 * through grantedScanner, so the scanner binds a camera at once instead of asking.
 */
package id.zaltatro.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ControlsTest extends AppTest {
    private ScannerActivity grantedScanner() throws Exception {
        // The grant must come before the scanner starts; without it the scanner asks for the
        // permission, as cameraPermissionIsAskedForOnFirstStart shows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return scanner().get();
    }

    @Test
    public void cameraPermissionIsAskedForOnFirstStart() throws Exception {
        ScannerActivity scanner = scanner().get();
        // Robolectric records the last request, and the test reuses its permission array so that
        // the answer matches what was asked.
        String[] asked = shadowOf(scanner).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);

        // A denial must show a toast and leave no camera bound.
        scanner.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Izin kamera diperlukan untuk scan", ShadowToast.getTextOfLatestToast());
        assertNull(camera());

        // The grant is also recorded with the application, so that a permission check made after
        // the answer agrees with it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        scanner.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(camera() != null);
        assertEquals("Siap scan", text(scanner, R.id.txtStatus));
    }

    @Test
    public void switchButtonChangesLensAndLongPressTogglesTheTorch() throws Exception {
        ScannerActivity scanner = grantedScanner();
        View button = scanner.findViewById(R.id.btnSwitchCamera);
        // The scanner starts on the front lens, which has no flash unit in the CameraInfo stub, so
        // the long press only shows a toast.
        assertEquals(CameraSelector.LENS_FACING_FRONT, camera().getCameraInfo().getLensFacing());
        button.performLongClick();
        assertEquals("Kamera ini tidak punya lampu", ShadowToast.getTextOfLatestToast());

        // A click swaps to the back lens, which has a flash unit, so later long presses turn the
        // torch on and then off.
        button.performClick();
        assertEquals(CameraSelector.LENS_FACING_BACK, camera().getCameraInfo().getLensFacing());
        button.performLongClick();
        assertEquals("Lampu nyala", ShadowToast.getTextOfLatestToast());
        assertTrue(camera().getCameraControl().isTorchOn());
        button.performLongClick();
        assertEquals("Lampu mati", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds one MotionEvent with pointer i at x = xs[i] and y = 100, all stamped with the current
     * uptime; for example, touch(ACTION_MOVE, 50, 450) puts pointer 0 at x 50 and pointer 1 at x
     * 450.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsAndTapFocusesThere() throws Exception {
        ScannerActivity scanner = grantedScanner();
        View preview = scanner.findViewById(R.id.cameraPreview);
        Camera camera = camera();
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // The pointer index goes in bits 8 and up of the action, so 1 << 8 marks pointer 1 as the
        // pointer going down here, and going up below.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 300));
        // The two pointers move from 200 px apart to 400 and then 600 px apart, a widening span
        // that reads as a zoom-in pinch.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 450));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 600));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 0, 600));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
        // Any ratio above 1 passes; the CameraControl stub clamps the ratio to at most 4 on the
        // front lens the scanner starts with.
        assertTrue(camera.getCameraInfo().getZoomState().getValue().getZoomRatio() > 1f);

        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 80));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80));
        // The focus point is expected at the tap's x as a fraction of the preview width; for
        // example, 80 px on a 320 px wide preview gives 0.25.
        assertEquals(80f / preview.getWidth(), camera.getCameraControl().getFocusPoint().x, 1e-6);
    }

    @Test
    public void orientationButtonCyclesAndIsAppliedOnTheNextStart() throws Exception {
        ScannerActivity scanner = grantedScanner();
        View button = scanner.findViewById(R.id.btnOrientation);
        // The button cycles Otomatis, Lanskap, Potret and back to Otomatis; the first press also
        // shows a toast and saves 1 under orientation.
        assertEquals("Layar: Otomatis", text(scanner, R.id.btnOrientation));
        button.performClick();
        assertEquals("Layar: Lanskap", text(scanner, R.id.btnOrientation));
        assertEquals("Layar: Lanskap", ShadowToast.getTextOfLatestToast());
        // Mode 0 is private mode; the default of -1 makes a missing key fail the check.
        assertEquals(1, app.getSharedPreferences("sentinel_ui", 0).getInt("orientation", -1));

        // The session saved by the earlier login makes this launch go straight on to the scanner,
        // and both screens must request sensor landscape.
        Activity login = launch().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, login.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                next(login, ScannerActivity.class).get().getRequestedOrientation());

        button.performClick();
        assertEquals("Layar: Potret", text(scanner, R.id.btnOrientation));
        button.performClick();
        assertEquals("Layar: Otomatis", text(scanner, R.id.btnOrientation));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() throws Exception {
        ScannerActivity scanner = grantedScanner();
        scanner.findViewById(R.id.btnLogout).performClick();
        // Logout must empty the whole sentinel preferences file, not only the token.
        assertTrue(app.getSharedPreferences("sentinel", 0).getAll().isEmpty());
        assertTrue(scanner.isFinishing());
        next(scanner, LoginActivity.class);
    }

    @Test
    public void twoIdleMinutesPauseTheCameraUntilResumed() throws Exception {
        ScannerActivity scanner = grantedScanner();
        assertTrue(camera() != null);
        // Advances the main looper's clock two minutes and runs every delayed task due by then, so
        // the idle timeout fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(camera());
        assertTrue(shown(scanner, R.id.idleOverlay));
        assertEquals("Dijeda", text(scanner, R.id.txtStatus));
        // While paused the window is dimmed to 0.05; the -1 checked below is the window's "no
        // override" value, so resuming hands brightness back to the system.
        assertEquals(0.05f, scanner.getWindow().getAttributes().screenBrightness, 1e-6);

        scanner.findViewById(R.id.btnResumeIdle).performClick();
        assertTrue(camera() != null);
        assertTrue(!shown(scanner, R.id.idleOverlay));
        assertEquals("Siap scan", text(scanner, R.id.txtStatus));
        assertEquals(-1f, scanner.getWindow().getAttributes().screenBrightness, 1e-6);
    }

    @Test
    public void recreationKeepsTheCardAndLensAndBackGoesToTheBackground() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The test keeps the controller rather than the activity, because recreate replaces the
        // activity and controller.get() then returns the new one.
        ActivityController<ScannerActivity> controller = scanner();
        controller.get().findViewById(R.id.btnSwitchCamera).performClick();
        // SNT-9999 gives the not-found card, as in ScanTest; after recreate the card must come
        // back with the same code and with no camera bound.
        show("SNT-9999");
        waitFor(() -> shown(controller.get(), R.id.notFoundCard));
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kode: SNT-9999", text(controller.get(), R.id.txtNotFoundCode));
        assertTrue(shown(controller.get(), R.id.notFoundCard) && camera() == null);

        // Clearing the picture first keeps the rescan from reading SNT-9999 again straight away.
        System.clearProperty("sentinel.camera");
        controller.get().findViewById(R.id.btnRescanNotFound).performClick();
        // The back lens chosen before the recreations is still the one bound after the rescan.
        assertEquals(CameraSelector.LENS_FACING_BACK, camera().getCameraInfo().getLensFacing());
        show("SNT-0001");
        waitFor(() -> shown(controller.get(), R.id.resultCard));
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Siti Rahmawati", text(controller.get(), R.id.txtOwnerName));
        assertTrue(shown(controller.get(), R.id.resultCard) && camera() == null);

        // Back moves the task to the background instead of finishing the scanner.
        controller.get().onBackPressed();
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack() && !controller.get().isFinishing());
    }
}
