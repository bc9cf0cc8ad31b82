/*
 * Login screen that skips straight to the scanner when a token is already stored in the "sentinel"
 * preferences, and otherwise collects credentials and sends them to ApiClient.login. On success it
 * stores the token and the user's fields under the same preferences and key that onCreate checks,
 * so the next launch skips login. setLoading locks the form while a request is in flight.
 * showError displays messages from input checks, from the API callback, or from a response that
 * lacks required fields.
 */
package id.zaltatro.sentinel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText inputUser, inputPass;
    private Button btnLogin;
    private ProgressBar progress;
    private TextView txtError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the token check, so the saved orientation is set even when the activity
        // redirects at once.
        OrientationPref.apply(this);

        SharedPreferences prefs = getSharedPreferences("sentinel", MODE_PRIVATE);
        // A token's presence alone decides; it is not checked with the server here.
        if (prefs.getString("token", null) != null) {
            goToScanner();
            // Returning before setContentView leaves the view fields null, which is harmless
            // because goToScanner has already finished this activity.
            return;
        }

        setContentView(R.layout.activity_login);

        View content = findViewById(R.id.loginContent);
        int maxW = getResources().getDimensionPixelSize(R.dimen.login_max_width);
        // Caps the width only on wide screens: with maxW at 1000 px on a 1600 px display, the
        // content becomes 1000 px wide; narrower screens keep the layout's own width.
        if (getResources().getDisplayMetrics().widthPixels > maxW) {
            content.getLayoutParams().width = maxW;
            content.requestLayout();
        }

        inputUser = findViewById(R.id.inputUsername);
        inputPass = findViewById(R.id.inputPassword);
        btnLogin = findViewById(R.id.btnLogin);
        progress = findViewById(R.id.progress);
        txtError = findViewById(R.id.txtError);

        // The keyboard's Done action on the password field submits like the button; other actions
        // return false so their default handling still runs.
        inputPass.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin();
                return true;
            }
            return false;
        });

        btnLogin.setOnClickListener(v -> doLogin());
    }

    private void doLogin() {
        String user = inputUser.getText().toString().trim();
        // The password is trimmed too, so leading and trailing spaces are never sent.
        String pass = inputPass.getText().toString().trim();
        if (user.isEmpty() || pass.isEmpty()) {
            showError("Username dan password harus diisi");
            return;
        }

        // Disables the button and both fields so a second tap cannot queue another request on the
        // executor.
        setLoading(true);
        txtError.setVisibility(View.GONE);

        ApiClient.login(user, pass, new ApiClient.Callback() {
            @Override
            public void onResult(JSONObject data) {
                // getString and getJSONObject throw if a field is missing, and the edit chain
                // reads every field before apply, so nothing is saved from an incomplete response.
                try {
                    String token = data.getString("token");
                    JSONObject userObj = data.getJSONObject("user");

                    getSharedPreferences("sentinel", MODE_PRIVATE)
                            .edit()
                            .putString("token", token)
                            .putString("username", userObj.getString("username"))
                            .putString("fullName", userObj.getString("full_name"))
                            .putString("role", userObj.getString("role"))
                            .apply();

                    // ApiClient runs callbacks on the main thread, so navigating and changing
                    // views here is allowed.
                    goToScanner();
                } catch (Exception e) {
                    setLoading(false);
                    showError("Respons tidak valid");
                }
            }

            @Override
            public void onError(String msg) {
                setLoading(false);
                showError(msg);
            }
        });
    }

    /**
     * Calling finish removes login from the back stack, so pressing Back in the scanner does not
     * return here.
     */
    private void goToScanner() {
        startActivity(new Intent(this, ScannerActivity.class));
        finish();
    }

    private void setLoading(boolean loading) {
        btnLogin.setEnabled(!loading);
        btnLogin.setAlpha(loading ? 0.5f : 1f);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        inputUser.setEnabled(!loading);
        inputPass.setEnabled(!loading);
    }

    private void showError(String msg) {
        txtError.setText(msg);
        txtError.setVisibility(View.VISIBLE);
    }
}
