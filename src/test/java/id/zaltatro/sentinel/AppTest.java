/*
 * Base class for the Robolectric tests of the app's screens. Before each test it starts a Backend
 * from the data file and sets the sentinel.api system property to its base address, which is where
 * the tests point the app. After each test it unbinds the camera, clears sentinel.camera, and
 * stops the Backend and any server that serve started. The helpers launch the manifest's launcher
 * activity and follow the intents each screen starts. They also log in as the data file's officer
 * and put a generated QR picture in front of the camera through sentinel.camera.
 */
package id.zaltatro.sentinel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the backend stand-in for each test and joins the app's screens as the app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Robolectric's application for this test; preferences and permissions set on it are seen by
     * every activity the test builds.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected Backend backend;
    /**
     * Set only by serve, so it stays null in tests that never call it, hence the null check in
     * stopBackend.
     */
    private HttpServer server;

    @Before
    public void startBackend() throws Exception {
        startNewBackend();
    }

    /** A backend stand-in fresh from its data file, with no session and no scan yet. */
    protected void startNewBackend() throws Exception {
        backend = new Backend(0, Path.of("stubs/backend/data.json"));
        // Every test starts pointed at this backend; serve, or a test itself, may overwrite the
        // property later to point the app elsewhere.
        System.setProperty("sentinel.api", backend.base());
    }

    @After
    public void stopBackend() throws Exception {
        // Unbinds whatever the test left bound, so that no bound camera carries over into the next
        // test.
        ProcessCameraProvider.getInstance(app).get().unbindAll();
        // Without this, the QR picture from show would stay in front of the camera in the next
        // test.
        System.clearProperty("sentinel.camera");
        backend.stop();
        if (server != null) server.stop(0);
    }

    protected static String loopback(int port) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
    }

    /** Points the app at a server of the test's own that answers every request with the handler. */
    protected void serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, which is read back below; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        // A cached pool lets handlers run side by side, so a handler that waits, like the slow
        // photo download in ScanTest, does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("sentinel.api", loopback(server.getAddress().getPort()));
    }

    /** Runs the main looper, while the app's background threads work, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 1000 rounds of at least 10 ms each, about ten seconds; the assertion
        // below then fails the test if the condition still does not hold.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Idling runs whatever the background threads have posted to the main looper; the
            // sleep gives those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The stand-in camera bound once the main looper has run, or null. */
    protected Camera camera() throws Exception {
        // Binding may be posted to the main looper, so the looper is run before the bound camera
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ProcessCameraProvider.getInstance(app).get().getBoundCamera();
    }

    /** The manifest's launcher activity, started as the launcher starts it. */
    protected ActivityController<? extends Activity> launch() throws Exception {
        // Starts from the package's launch intent rather than naming a class, so the test follows
        // whatever launcher activity the manifest declares.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** The activity that the given one started, built from its intent. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Robolectric removes the intent it returns, so each call looks at the next started
        // activity; the test fails with the intent (or null) as its message when nothing, or
        // something else, was started.
        assertTrue(String.valueOf(intent), intent != null && intent.getComponent().getClassName().equals(type.getName()));
        // setup drives the new activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in through the login form as the data file's officer. */
    protected ActivityController<ScannerActivity> scanner() throws Exception {
        Activity login = launch().get();
        return logIn(login, () -> login.findViewById(R.id.btnLogin).performClick());
    }

    /** Fills in the data file's officer, submits the form as given and opens the scanner it starts. */
    protected static ActivityController<ScannerActivity> logIn(Activity login, Runnable submit)
            throws InterruptedException {
        type(login, R.id.inputUsername, "petugas");
        type(login, R.id.inputPassword, "gerbang123");
        submit.run();
        // The tests take the login screen finishing as the sign that login went through, and only
        // then look for the scanner it started.
        waitFor(login::isFinishing);
        return next(login, ScannerActivity.class);
    }

    /** Puts a QR code holding the text in front of the stand-in camera. */
    protected static void show(String text) throws Exception {
        // Encodes the text as a 240 by 240 grid; each set module becomes a black pixel (0) and
        // each clear module a white one (0xFFFFFF).
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage picture = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) picture.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        }
        // A temporary PNG that is deleted when the JVM exits; its path stays in sentinel.camera
        // until the property is cleared.
        File file = File.createTempFile("kode", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        System.setProperty("sentinel.camera", file.getPath());
    }
}
