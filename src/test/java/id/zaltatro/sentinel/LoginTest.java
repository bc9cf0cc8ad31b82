/*
 * Drives the login form against the Backend. A good login, by the button or by Done on the
 * password field, saves the session and opens the scanner. A blank field, a wrong password, a
 * closed port, or a reply without the user fields each show an error and leave the form open with
 * its button enabled.
 */
package id.zaltatro.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;

public class LoginTest extends AppTest {
    private Activity login;

    @Before
    public void openLoginForm() throws Exception {
        login = launch().get();
    }

    /**
     * Waits until the error text becomes visible and checks that the login button is enabled again
     * before returning the message.
     */
    private String submitAndWaitForError(String user, String pass) throws Exception {
        type(login, R.id.inputUsername, user);
        type(login, R.id.inputPassword, pass);
        login.findViewById(R.id.btnLogin).performClick();
        TextView error = login.findViewById(R.id.txtError);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        return error.getText().toString();
    }

    @Test
    public void goodLoginSavesTheSessionAndOpensTheScanner() throws Exception {
        scannerOpensFor(() -> login.findViewById(R.id.btnLogin).performClick());
        SharedPreferences prefs = app.getSharedPreferences("sentinel", 0);
        // The test expects the Backend to issue a token 48 characters long, and the user's name
        // and role to be saved beside it.
        assertEquals(48, prefs.getString("token", "").length());
        assertEquals("petugas", prefs.getString("username", null));
        assertEquals("Budi Santoso", prefs.getString("fullName", null));
        assertEquals("petugas", prefs.getString("role", null));
    }

    @Test
    public void doneOnThePasswordFieldSubmits() throws Exception {
        scannerOpensFor(() -> ((EditText) login.findViewById(R.id.inputPassword))
                .onEditorAction(EditorInfo.IME_ACTION_DONE));
    }

    private void scannerOpensFor(Runnable submit) throws Exception {
        assertEquals("Budi Santoso", text(logIn(login, submit).get(), R.id.txtUser));
    }

    @Test
    public void errorsAreShownAndTheFormStaysUsable() throws Exception {
        // A password of a single space counts as empty.
        assertEquals("Username dan password harus diisi", submitAndWaitForError("petugas", " "));
        assertEquals("Username atau password salah", submitAndWaitForError("petugas", "salah"));

        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // login's connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("sentinel.api", loopback(closed.getLocalPort()));
        }
        assertTrue(submitAndWaitForError("petugas", "gerbang123").startsWith("Koneksi gagal: "));
        assertFalse(login.isFinishing());
    }

    @Test
    public void replyWithoutTheUserFieldsIsInvalid() throws Exception {
        serve(ex -> {
            // Status 200 with a body that holds only a token: the app must call the reply invalid
            // and save no token.
            byte[] body = "{\"token\":\"t\"}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        assertEquals("Respons tidak valid", submitAndWaitForError("petugas", "gerbang123"));
        assertFalse(app.getSharedPreferences("sentinel", 0).contains("token"));
    }
}
