/*
 * Scans QR codes through the camera classes under stubs and checks what the scanner screen shows.
 * For a known code it shows the owner's card, with its countdown and a duplicate mark on a repeat
 * scan; a code can also be taken from inside a URL. An unknown code gives a not-found card that
 * waits for a rescan. The tests also check how rejected sessions and other server errors are
 * handled, and one serves a slow photo download to prove that a late photo stays off the next
 * owner's card.
 */
package id.zaltatro.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends AppTest {
    private ScannerActivity scanner;

    @Before
    public void openScanner() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Every test here starts on a logged-in scanner with the camera already bound.
        scanner = scanner().get();
    }

    @Test
    public void knownCodeShowsTheOwnersCardThenScansAgain() throws Exception {
        show("SNT-0001");
        waitFor(() -> shown(scanner, R.id.resultCard));
        assertEquals("Siti Rahmawati", text(scanner, R.id.txtOwnerName));
        assertEquals("SNT-0001", text(scanner, R.id.txtOwnerCode));
        assertEquals("Blok A-12", text(scanner, R.id.txtOwnerUnit));
        assertEquals("Samsung Galaxy A54 (Hitam)\nLenovo ThinkPad E14", text(scanner, R.id.txtDevices));
        // Only the shape is checked, two runs of non-space characters after "Scan: ", since the
        // time varies from run to run.
        assertTrue(text(scanner, R.id.txtScanTime).matches("Scan: \\S+ \\S+"));
        assertEquals("10", text(scanner, R.id.txtCountdownBig));
        assertNull(camera());
        waitFor(() -> shown(scanner, R.id.imgOwnerPhoto));

        // The picture is cleared before the countdown ends, so the camera that is bound again
        // after ten seconds finds no code until show is called again.
        System.clearProperty("sentinel.camera");
        // Ten seconds match the countdown of 10 on the card; once they pass, the card hides and
        // scanning resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(!shown(scanner, R.id.resultCard) && camera() != null);
        assertEquals("Siap scan", text(scanner, R.id.txtStatus));
        show("SNT-0001");
        waitFor(() -> shown(scanner, R.id.resultCard));
        // Scanning the same code a second time is marked as a duplicate in the scan time.
        assertTrue(text(scanner, R.id.txtScanTime).endsWith(" (duplikat)"));
    }

    @Test
    public void codeInsideAUrlIsLookedUpByItsCode() throws Exception {
        // The code is taken from the kode parameter, and the lowercase snt-0002 still finds Andi
        // Wijaya, whose card has no unit and no devices.
        show("https://gerbang.example/v?kode=snt-0002&x=1");
        waitFor(() -> shown(scanner, R.id.resultCard));
        assertEquals("Andi Wijaya", text(scanner, R.id.txtOwnerName));
        assertTrue(!shown(scanner, R.id.txtOwnerUnit));
        assertEquals("Tidak ada perangkat", text(scanner, R.id.txtDevices));

        System.clearProperty("sentinel.camera");
        scanner.findViewById(R.id.btnRescanFound).performClick();
        // A trailing % is not a valid percent escape; the code is shown unchanged, as SNT-0001%,
        // and is not found.
        show("https://gerbang.example/v?kode=SNT-0001%");
        waitFor(() -> shown(scanner, R.id.notFoundCard));
        assertEquals("Kode: SNT-0001%", text(scanner, R.id.txtNotFoundCode));
    }

    @Test
    public void aLatePhotoStaysOffTheNextOwnersCard() throws Exception {
        CountDownLatch nextCardShown = new CountDownLatch(1);
        serve(ex -> {
            // Two kinds of request come in: /foto for the photo, and anything else is a lookup
            // whose query is kode=<code>.
            if (ex.getRequestURI().getPath().equals("/foto")) {
                // A slow download: a byte a second, so that no read times out, until the next
                // owner's card is shown.
                byte[] photo = Files.readAllBytes(Path.of("stubs/backend/photos/SNT-0001.png"));
                ex.sendResponseHeaders(200, photo.length);
                int sent = 0;
                try {
                    // sent counts the bytes written, one per second, until the latch opens; the
                    // rest of the photo is then written in one go below.
                    for (; !nextCardShown.await(1, TimeUnit.SECONDS); sent++) {
                        ex.getResponseBody().write(photo[sent]);
                        ex.getResponseBody().flush();
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                ex.getResponseBody().write(photo, sent, photo.length - sent);
            } else {
                String kode = ex.getRequestURI().getQuery().substring("kode=".length());
                // Only SNT-0001's reply names a photo, at this server's own /foto, built from the
                // Host header the app sent; each owner's name is set to the code itself.
                String photo = kode.equals("SNT-0001")
                        ? ",\"photo\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "/foto\"" : "";
                byte[] body = ("{\"found\":true,\"owner\":{\"name\":\"" + kode + "\"" + photo + "}}")
                        .getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        show("SNT-0001");
        waitFor(() -> shown(scanner, R.id.resultCard));
        System.clearProperty("sentinel.camera");
        scanner.findViewById(R.id.btnRescanFound).performClick();
        show("SNT-0002");
        // A name equal to the code means the reply for SNT-0002 is on screen.
        waitFor(() -> text(scanner, R.id.txtOwnerName).equals("SNT-0002"));

        // Releasing the latch finishes SNT-0001's photo now that SNT-0002's card is up; the
        // half-second sleep and the idle let the photo arrive and be handled, and it must not
        // appear on SNT-0002's card, which names no photo.
        nextCardShown.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(scanner, R.id.imgOwnerPhoto));
    }

    @Test
    public void unknownCodeWaitsOnTheNotFoundCardUntilRescan() throws Exception {
        show("SNT-9999");
        waitFor(() -> shown(scanner, R.id.notFoundCard));
        assertEquals("Kode: SNT-9999", text(scanner, R.id.txtNotFoundCode));
        assertEquals("Tidak ditemukan", text(scanner, R.id.txtStatus));
        // Unlike the owner's card, the not-found card is still up after fifteen seconds, with the
        // camera paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(shown(scanner, R.id.notFoundCard) && shown(scanner, R.id.cameraPausedOverlay));
        assertNull(camera());

        System.clearProperty("sentinel.camera");
        scanner.findViewById(R.id.btnRescanNotFound).performClick();
        assertTrue(!shown(scanner, R.id.notFoundCard) && camera() != null);
        assertEquals("Siap scan", text(scanner, R.id.txtStatus));
    }

    @Test
    public void rejectedSessionReturnsToLoginWithPreferencesCleared() throws Exception {
        // A new Backend from its data file has no session, so the token saved at login is rejected
        // on the next lookup.
        backend.stop();
        startNewBackend();
        show("SNT-0001");
        waitFor(scanner::isFinishing);
        assertTrue(app.getSharedPreferences("sentinel", 0).getAll().isEmpty());
        next(scanner, LoginActivity.class);
    }

    @Test
    public void rejectionWithAnEmptyBodyAlsoReturnsToLogin() throws Exception {
        serve(ex -> {
            // A length of -1 sends a 401 with no body at all, so the rejection must be recognised
            // without any body to read.
            ex.sendResponseHeaders(401, -1);
            ex.close();
        });
        show("SNT-0001");
        waitFor(scanner::isFinishing);
        next(scanner, LoginActivity.class);
    }

    @Test
    public void otherServerErrorShowsAToastAndScanningGoesOn() throws Exception {
        // The Backend is expected to answer this unknown path with 404; the app must show a toast
        // and leave the scanner ready with the camera bound.
        System.setProperty("sentinel.api", backend.base() + "/tidak-ada");
        show("SNT-0001");
        // String.valueOf lets the check run before any toast has been shown, while the text is
        // still null.
        waitFor(() -> "Server error: 404".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("Siap scan", text(scanner, R.id.txtStatus));
        assertTrue(!shown(scanner, R.id.resultCard) && camera() != null);
    }
}
