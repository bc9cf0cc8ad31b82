/*
 * Checks how the app starts: the launcher opens the login form with its views, a saved token skips
 * straight to the scanner, and on a wide screen the login content is held to login_max_width.
 */
package id.zaltatro.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends AppTest {
    @Test
    public void launcherOpensTheLoginForm() throws Exception {
        Activity login = launch().get();
        assertTrue(login instanceof LoginActivity);
        for (int id : new int[] {R.id.inputUsername, R.id.inputPassword, R.id.btnLogin,
                R.id.progress, R.id.txtError, R.id.loginContent}) {
            assertNotNull(login.findViewById(id));
        }
    }

    @Test
    public void savedTokenGoesStraightToTheScanner() throws Exception {
        // Only token and fullName are saved, and commit writes them before the launch reads them;
        // the scanner is expected to show the saved name.
        app.getSharedPreferences("sentinel", 0).edit()
                .putString("token", "t").putString("fullName", "Budi Santoso").commit();
        Activity login = launch().get();
        ScannerActivity scanner = next(login, ScannerActivity.class).get();
        assertEquals("Budi Santoso", ((TextView) scanner.findViewById(R.id.txtUser)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    public void wideScreenCapsTheLoginContent() throws Exception {
        Activity login = launch().get();
        assertEquals(login.getResources().getDimensionPixelSize(R.dimen.login_max_width),
                login.findViewById(R.id.loginContent).getWidth());
    }
}
