/*
 * Drives LoginActivity through its form against StudentBackend, the way a user taps it. One test
 * covers online sign-in and exam download, another the messages for each failure (a blank field, a
 * wrong password, an inactive subscription, a lockout, an unreachable server), one offline sign-in
 * from cached credentials, and one re-authentication after the session has expired. The helpers
 * type into the fields, tap Sign in, wait on the main looper for the attempt to end, and then read
 * the message or the next activity started. Each test starts a fresh backend on Wi-Fi.
 */
package com.qualenex.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.data.ExamDatabase;

import com.qualenex.student.ui.LoginActivity;
import com.qualenex.student.ui.MainActivity;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StudentBackend;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    StudentBackend backend;

    @Before public void setUp() throws Exception {
        backend = TestApp.start();
        // Wi-Fi with internet, so sign-in takes the online path unless a test removes the network.
        TestApp.network(NetworkCapabilities.TRANSPORT_WIFI);
    }
    @After public void tearDown() { backend.stop(); }

    /**
     * A null intent lets Robolectric build the default launch intent.
     */
    static LoginActivity open(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Types into the form as a user does and taps Sign in; the institute field is left as shown when code is null. */
    static void signIn(LoginActivity a, String code, String username, String password) {
        if (code != null) a.instituteCodeField.setText(code);
        a.usernameField.setText(username);
        a.passwordField.setText(password);
        a.signInButton.performClick();
    }

    /** The message shown once the sign-in has ended on this screen. */
    static String message(LoginActivity a) throws InterruptedException {
        // The wait ends as soon as the button is enabled, so the message is the new one only if
        // the click has disabled the button until the attempt ends.
        TestApp.await(a.signInButton::isEnabled);
        return a.messageView.getText().toString();
    }

    static void assertOpensMain(LoginActivity a) throws InterruptedException {
        TestApp.await(a::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void signsInOnlineAndDownloadsExams() throws Exception {
        backend.setSubscriptionActive(TestApp.INSTITUTE, true);
        LoginActivity a = open(null);
        signIn(a, "NFA01", "asha", "asha@2024");
        assertOpensMain(a);
        assertEquals(1, TestApp.prefs().getLong("student_id", 0));
        // The credentials are cached under a key that joins the institute code and the username;
        // the offline test relies on that cache.
        assertTrue(TestApp.prefs().contains("cred_hash_NFA01|asha"));
        // All three exams in asha's batch are stored on the phone for student 1.
        assertEquals(3, DatabaseUtils.longForQuery(ExamDatabase.getInstance(a).helper.getReadableDatabase(),
                "SELECT COUNT(*) FROM exams WHERE student_id=1", null));
    }

    @Test public void showsWhySignInFailed() throws Exception {
        LoginActivity a = open(null);
        // A blank password is refused on the phone itself, as the request count of 0 shows.
        signIn(a, "NFA01", "asha", "");
        assertEquals("Enter institute code, username and password.", message(a));
        assertEquals(0, backend.requestCount());
        // StudentBackend answers 401 and records this failure under NFA01/asha.
        signIn(a, "NFA01", "asha", "wrong");
        assertEquals("Invalid institute code, username or password.", message(a));
        // The password is right, but this test never switched the subscription on, so the answer
        // is 402; StudentBackend clears asha's failures before it checks the subscription, so this
        // does not count as a failure.
        signIn(a, "NFA01", "asha", "asha@2024");
        assertEquals("Your institute's subscription is inactive. Please contact your institute.", message(a));
        // Five wrong passwords for ravi; message() waits for each attempt to end, so they reach
        // the backend one after another.
        for (int i = 0; i < 5; i++) {
            signIn(a, "NFA01", "ravi", "guess" + i);
            message(a);
        }
        // Ravi's recent failures now reach StudentBackend's limit, so it answers 429 before it
        // checks the password; the screen shows its own wording for that answer.
        signIn(a, "NFA01", "ravi", "ravi#pass1");
        assertEquals("Too many attempts. Wait a minute and try again.", message(a));
        int closed;
        // Binding to port 0 and then closing the socket leaves a free port with nothing listening
        // on it, so the next request is refused.
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        TestApp.prefs().edit().putString("server_url", "http://127.0.0.1:" + closed + "/").commit();
        signIn(a, "NFA01", "asha", "asha@2024");
        // Asha has no cached credentials to fall back on, because none of her sign-ins so far has
        // succeeded.
        assertEquals("Can't reach the server.\nThe first sign-in on this phone needs internet.", message(a));
        // The 0 default shows that none of these failures stored a student.
        assertEquals(0, TestApp.prefs().getLong("student_id", 0));
    }

    @Test public void signsInOfflineWithCachedCredentials() throws Exception {
        backend.setSubscriptionActive(TestApp.INSTITUTE, true);
        // This successful online sign-in caches asha's credentials, which the offline attempts
        // below are checked against.
        TestApp.signIn(backend, "asha", "asha@2024");
        TestApp.prefs().edit().remove("student_id").remove("token").commit(); // signed out, as the main screen does
        TestApp.network(-1);
        // Taken before the attempts, so the check below shows that the offline sign-in sent no
        // request.
        int requests = backend.requestCount();
        LoginActivity a = open(null);
        // A null code keeps the institute field as the screen filled it; the offline refusal does
        // not mention the institute.
        signIn(a, null, "asha", "asha@2025");
        assertEquals("Invalid username or password.", message(a));
        signIn(a, null, "asha", "asha@2024");
        assertOpensMain(a);
        assertEquals(1, TestApp.prefs().getLong("student_id", 0));
        assertEquals(requests, backend.requestCount());
        // A sync-now job is queued for later and, with no network, it is still waiting as
        // ENQUEUED.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(a).getWorkInfosForUniqueWork("sync-now").get().get(0).getState());
    }

    @Test public void signsInAgainAfterTheSessionExpired() throws Exception {
        backend.setSubscriptionActive(TestApp.INSTITUTE, true);
        TestApp.signIn(backend, "asha", "asha@2024");
        TestApp.prefs().edit().putBoolean("needs_reauth", true).commit();
        // The reauth extra opens the screen locked to the stored account.
        LoginActivity a = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("reauth", true));
        assertEquals("NFA01", a.instituteCodeField.getText().toString());
        assertEquals("asha", a.usernameField.getText().toString());
        assertFalse(a.instituteCodeField.isEnabled() || a.usernameField.isEnabled());
        a.passwordField.setText("asha@2024");
        a.signInButton.performClick();
        assertOpensMain(a);
        // Read with a default of true, so the flag must be stored as false; simply removing it
        // would fail this check.
        assertFalse(TestApp.prefs().getBoolean("needs_reauth", true));
    }
}
