/*
 * Signs the student in off the main thread and reports the outcome to the login screen. Screen
 * updates go through the activity's handler as LoginErrorTask or LoginMessageTask posts, while
 * fallbacks to stored credentials are called directly from this thread. A successful sign-in saves
 * the session, syncs, schedules later syncs and then opens the main screen, in that order.
 */
package app.exam;

import android.os.Handler;

import app.client.ApiClientFactory;
import app.session.ServerClock;
import app.session.TimeFormat;
import app.sync.NetworkChecker;
import app.sync.SyncManager;

import com.qualenex.student.net.ApiModels;
import com.qualenex.student.ui.LoginActivity;

import java.io.IOException;

import retrofit2.Response;

/**
 * Runnable picked by kind: 0 signs the student in with the institute code, username and password.
 * Other kinds do nothing.
 */
public final class LoginTask implements Runnable {
    public final int kind;
    public final LoginActivity activity;
    public final String instituteCode;
    public final String username;
    public final String password;

    public LoginTask(LoginActivity activity, String instituteCode, String username, String password, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.instituteCode = instituteCode;
        this.username = username;
        this.password = password;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Handler handler = activity.handler;
                // Offline sign-in is checked against stored credentials, with the reason to show
                // if that check fails.
                if (!NetworkChecker.isOnline(activity)) {
                    activity.verifyCachedCredentials(instituteCode, username, password, "No internet connection.");
                    return;
                }
                try {
                    // The device id goes with the credentials; execute runs the request on this
                    // thread.
                    Response<ApiModels.LoginResponse> apiResponse = ApiClientFactory.create(activity).login(new ApiModels.LoginRequest(instituteCode, username, password, activity.session.getDeviceId())).execute();
                    okhttp3.Response rawResponse = apiResponse.raw();
                    int code = rawResponse.code();
                    // 400 and 401 skip this block and report invalid credentials below; other
                    // codes are checked in turn.
                    if (code != 401 && code != 400) {
                        if (code == 402) {
                            handler.post(new LoginErrorTask(activity, LoginActivity.parseErrorTitle(apiResponse, "Your institute's subscription is inactive. Please contact your institute."), 2));
                            return;
                        }
                        if (code == 429) {
                            handler.post(new LoginMessageTask(activity, 1));
                            return;
                        }
                        // A success code with an empty body is not treated as a sign-in and falls
                        // through to the stored-credential check.
                        if (rawResponse.isSuccessful() && apiResponse.body() != null) {
                            ApiModels.LoginResponse loginResponse = apiResponse.body();
                            // The server time from the response is passed to ServerClock before
                            // the session is saved.
                            ServerClock.updateServerTime(TimeFormat.parse(loginResponse.serverTime));
                            long id = loginResponse.student.id;
                            String studentUsername = loginResponse.student.username;
                            String fullName = loginResponse.student.fullName;
                            String studentInstituteCode = loginResponse.student.instituteCode;
                            // When the server omits the institute code, the one the student typed
                            // is kept; a missing institute name becomes an empty string.
                            if (studentInstituteCode == null) {
                                studentInstituteCode = instituteCode;
                            }
                            String instituteName = loginResponse.student.instituteName;
                            if (instituteName == null) {
                                instituteName = "";
                            }
                            // The password is stored with the token, which the offline check can
                            // later use.
                            activity.session.saveLogin(id, studentUsername, fullName, studentInstituteCode, instituteName, loginResponse.token, password);
                            activity.session.setSubscriptionInactive(false);
                            // The busy message is posted first because the sync call runs on this
                            // thread before the main screen is opened.
                            handler.post(new LoginMessageTask(activity, 2));
                            SyncManager.syncNow(activity);
                            SyncManager.scheduleSync(activity);
                            handler.post(new LoginMessageTask(activity, 3));
                            return;
                        }
                        // Any other outcome, such as HTTP 500, falls back to stored credentials,
                        // with the code in the message, e.g. "Server unavailable (HTTP 500).".
                        activity.verifyCachedCredentials(instituteCode, username, password, "Server unavailable (HTTP " + apiResponse.raw().code() + ").");
                        return;
                    }
                    // Uses the server's error title when parseErrorTitle finds one, otherwise the
                    // default text.
                    handler.post(new LoginErrorTask(activity, LoginActivity.parseErrorTitle(apiResponse, "Invalid username or password."), 1));
                    return;
                } catch (IOException e) {
                    // Network failures, such as a timeout, are handled like being offline.
                    activity.verifyCachedCredentials(instituteCode, username, password, "Can't reach the server.");
                    return;
                } catch (IllegalArgumentException e) {
                    // IllegalArgumentException is reported as a bad server URL.
                    handler.post(new LoginMessageTask(activity, 4));
                    return;
                }
        }
    }
}
