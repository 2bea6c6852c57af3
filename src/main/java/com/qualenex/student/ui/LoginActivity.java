/*
 * Signs a student in, either through LoginTask on a single background executor or offline through
 * verifyCachedCredentials, which checks a salted hash cached in the session preferences. onCreate
 * skips the form and opens MainActivity when a session exists, unless the intent asks for reauth,
 * in which case the institute code and username are locked to the stored values. Background work
 * reports back by posting LoginMessageTask or LoginErrorTask to a main-thread handler, while
 * setBusy toggles the button, spinner and message. An offline match copies the cached profile
 * fields and token into the session keys and starts sync.
 */
package com.qualenex.student.ui;

import retrofit2.Response;

import okhttp3.ResponseBody;

import com.google.gson.Gson;

import app.client.ApiClientFactory;
import app.sync.SyncManager;

import app.exam.ActionClickListener;
import app.exam.LoginEditorActionListener;
import app.exam.LoginErrorTask;
import app.exam.LoginMessageTask;
import app.exam.LoginTask;
import app.exam.PaddingInsetsListener;
import app.exam.TargetClickListener;

import app.session.SessionStore;

import app.style.StatusStyler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualenex.student.R;
import com.qualenex.student.net.ApiModels;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Student login screen. Can also sign in offline against credentials cached on
 * this device.
 */
public class LoginActivity extends AppCompatActivity {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SessionStore session;
    // Form fields
    public TextInputEditText instituteCodeField;
    public TextInputEditText usernameField;
    public TextInputEditText passwordField;
    public TextInputEditText serverUrlField;
    public MaterialButton signInButton;
    public ProgressBar progressBar;
    public TextView messageView;

    /**
     * Extracts the problem-details title from an error response, if present
     */
    public static String parseErrorTitle(Response<?> response, String fallback) {
        // try-with-resources closes the error body in every case; a missing body, an unreadable
        // stream or malformed JSON all return fallback.
        try (ResponseBody body = response.errorBody()) {
            if (body == null) {
                return fallback;
            }
            final ApiModels.ProblemDetails problem = new Gson().fromJson(body.string(), ApiModels.ProblemDetails.class);
            // An error document whose title is null or empty also returns fallback.
            return problem != null && problem.title != null && !problem.title.isEmpty() ? problem.title : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    public static String textOf(TextInputEditText field) {
        // Null text becomes an empty string, and surrounding whitespace is removed.
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SessionStore.getInstance(this);

        final boolean reauth = getIntent().getBooleanExtra("reauth", false);
        // A live session goes straight to the main screen unless the intent sets reauth.
        if (session.isLoggedIn() && !reauth) {
            openMain();
            return;
        }

        StatusStyler.setupWindow(this);
        setContentView(R.layout.activity_login);
        
        StatusStyler.applyTopInset(findViewById(R.id.loginHeader));
        
        final View loginContentRoot = findViewById(R.id.loginContent);
        final int loginBaseBottom = loginContentRoot.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(loginContentRoot, new PaddingInsetsListener(loginBaseBottom, 0));

        // The entry animations play only on a fresh start, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_enter);
            findViewById(R.id.loginRoot).startAnimation(fadeIn);
            final Animation rise = AnimationUtils.loadAnimation(this, R.anim.login_card_enter);
            
            findViewById(R.id.loginCard).startAnimation(rise);
        }

        instituteCodeField = findViewById(R.id.instituteCodeField);
        usernameField = findViewById(R.id.usernameField);
        passwordField = findViewById(R.id.passwordField);
        serverUrlField = findViewById(R.id.serverUrlField);
        
        signInButton = findViewById(R.id.signInButton);
        progressBar = findViewById(R.id.loginProgress);
        messageView = findViewById(R.id.loginMessage);
        final TextInputLayout serverContainer = findViewById(R.id.serverUrlContainer);

        serverUrlField.setText(ApiClientFactory.DEFAULT_SERVER_URL);
        // Prefill the last institute code used on this device
        instituteCodeField.setText(session.prefs.getString("last_institute_code", ""));

        if (reauth) {
            // In reauth mode the stored institute code replaces the prefilled last one, and both
            // identity fields are disabled, so only the password can change.
            instituteCodeField.setText(session.prefs.getString("institute_code", ""));
            instituteCodeField.setEnabled(false);
            usernameField.setText(session.prefs.getString("username", ""));
            usernameField.setEnabled(false);
            ((TextView) findViewById(R.id.loginSubtitle)).setText("Sign in again \uD83D\uDD12");
            messageView.setText("Your session expired. Sign in to sync your saved answers.");
            messageView.setTextColor(getColor(R.color.text_primary));
        }

        final ViewGroup loginRoot = findViewById(R.id.loginRoot);
        findViewById(R.id.toggleServer).setVisibility(View.GONE);
        findViewById(R.id.toggleServer).setOnClickListener(new ActionClickListener(loginRoot, 3, serverContainer));

        signInButton.setOnClickListener(new TargetClickListener(1, this));
        passwordField.setOnEditorActionListener(new LoginEditorActionListener(this));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * Signs in offline: compares the password with the salted hash cached for
     * this institute code and username.
     */
    public final void verifyCachedCredentials(String institute, String username,
            String password, String message) {
        final boolean matches;
        // Cached entries share the key SessionStore.sessionKey(institute, username), with the
        // prefixes cred_salt_, cred_hash_, cred_id_, cred_name_, cred_inst_ and cred_token_.
        final String hashKey = SessionStore.sessionKey(institute, username);
        final SharedPreferences prefs = session.prefs;

        final String salt = prefs.getString("cred_salt_" + hashKey, null);
        final String storedHash = prefs.getString("cred_hash_" + hashKey, null);
        // Without both a cached salt and a cached hash, no offline match is possible.
        if (salt == null || storedHash == null) {
            matches = false;
        } else {
            final String computedHash = SessionStore.hashPassword(password, salt);
            // Constant-time comparison to mitigate timing attacks.
            final Charset cs = StandardCharsets.UTF_8;
            matches = MessageDigest.isEqual(storedHash.getBytes(cs), computedHash.getBytes(cs));
        }

        if (matches) {
            // On a match, the cached id, name, institute name and token become the session values;
            // the institute code is trimmed and uppercased, and apply writes it asynchronously.
            prefs.edit()
                    .putLong("student_id",
                            prefs.getLong("cred_id_" + hashKey, 0L))
                    .putString("username", username)
                    .putString("full_name",
                            prefs.getString("cred_name_" + hashKey, username))
                    .putString("institute_code",
                            institute.trim().toUpperCase())
                    .putString("institute_name",
                            prefs.getString("cred_inst_" + hashKey, ""))
                    .putString("last_institute_code",
                            institute.trim().toUpperCase())
                    .putString("token",
                            prefs.getString("cred_token_" + hashKey, null))
                    .apply();
            // Sync is both scheduled and requested right away for the restored session.
            SyncManager.scheduleSync(this);
            SyncManager.requestSync(this, false);
            handler.post(new LoginMessageTask(this, 3));
        } else {
            // A cached hash for this account means the password was wrong
            if (prefs.contains("cred_hash_" + SessionStore.sessionKey(institute, username))) {
                handler.post(new LoginMessageTask(this, 0));
            } else {
                // With no cached hash for this account, the message passed in is reported through
                // LoginErrorTask.
                handler.post(new LoginErrorTask(this, message, 0));
            }
        }
    }

    public final void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public final void setBusy(String message, boolean busy) {
        // Views are missing when onCreate went straight to the main screen
        if (signInButton == null) return;
        signInButton.setEnabled(!busy);
        signInButton.setText(busy ? "Please wait\u2026" : "Sign in");
        // The message animates in only when work ends with a non-empty message; busy text uses the
        // normal colour, and the final text uses the error colour.
        if (!busy && message != null && !message.isEmpty()) {
            messageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.login_card_enter));
        }
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        messageView.setText(message);
        messageView.setTextColor(getColor(busy ? R.color.text_primary : R.color.error_text));
    }

    public final void submitLogin() {
        // The code is trimmed and uppercased and the username is trimmed, but the password is
        // taken as typed, so leading or trailing spaces stay part of it.
        final String code = textOf(instituteCodeField).toUpperCase();
        final String username = textOf(usernameField);
        final String password = passwordField.getText() == null ? "" : passwordField.getText().toString();

        // An empty field stops here, with no busy state and no background task.
        if (code.isEmpty() || username.isEmpty() || password.isEmpty()) {
            messageView.setText("Enter institute code, username and password.");
            return;
        }
        setBusy("Signing in\u2026", true);
        // setBusy has already disabled the sign-in button before the task is queued.
        executor.execute(new LoginTask(this, code, username, password, 0));
    }
}
