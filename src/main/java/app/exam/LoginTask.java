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
 * Runnable picked by kind. For 0, first is the LoginActivity and second to fourth are the
 * institute code, username and password. Other kinds do nothing.
 */
public final class LoginTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public LoginTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LoginActivity loginActivity = (LoginActivity) this.first;
                Handler handler = loginActivity.handler;
                // With no connection, the login falls back to checking the saved credentials
                // instead of failing outright.
                if (!NetworkChecker.isOnline(loginActivity)) {
                    loginActivity.verifyCachedCredentials((String) this.second, (String) this.third, (String) this.fourth, "No internet connection.");
                    return;
                }
                try {
                    String instituteCode = (String) this.second;
                    String username = (String) this.third;
                    String password = (String) this.fourth;
                    // execute() blocks until the server answers. UI updates below go through
                    // handler, while the credential fallback is called directly.
                    Response<ApiModels.LoginResponse> apiResponse = ApiClientFactory.create(loginActivity).login(new ApiModels.LoginRequest(instituteCode, username, password, loginActivity.session.getDeviceId())).execute();
                    okhttp3.Response rawResponse = apiResponse.raw();
                    int code = rawResponse.code();
                    // 400 and 401 both count as rejected credentials and show the server's error
                    // title, or a default message if it has none.
                    if (code != 401 && code != 400) {
                        if (code == 402) {
                            handler.post(new LoginErrorTask(loginActivity, LoginActivity.parseErrorTitle(apiResponse, "Your institute's subscription is inactive. Please contact your institute."), 2));
                            return;
                        }
                        if (code == 429) {
                            handler.post(new LoginMessageTask(loginActivity, 1));
                            return;
                        }
                        // A success status with no body falls through to the saved-credential
                        // check, the same as a server error.
                        if (rawResponse.isSuccessful() && apiResponse.body() != null) {
                            ApiModels.LoginResponse loginResponse = apiResponse.body();
                            ServerClock.updateServerTime(TimeFormat.parse(loginResponse.serverTime));
                            long id = loginResponse.student.id;
                            String studentUsername = loginResponse.student.username;
                            String fullName = loginResponse.student.fullName;
                            String studentInstituteCode = loginResponse.student.instituteCode;
                            // Missing institute details fall back to the code the user typed and
                            // to an empty name, so the session never stores null for them.
                            if (studentInstituteCode == null) {
                                studentInstituteCode = (String) this.second;
                            }
                            String instituteName = loginResponse.student.instituteName;
                            if (instituteName == null) {
                                instituteName = "";
                            }
                            loginActivity.session.saveLogin(id, studentUsername, fullName, studentInstituteCode, instituteName, loginResponse.token, password);
                            loginActivity.session.setSubscriptionInactive(false);
                            // The download message is posted before the blocking sync, and the
                            // main screen is posted only after it, so the user sees progress while
                            // exams load.
                            handler.post(new LoginMessageTask(loginActivity, 2));
                            SyncManager.syncNow(loginActivity);
                            SyncManager.scheduleSync(loginActivity);
                            handler.post(new LoginMessageTask(loginActivity, 3));
                            return;
                        }
                        loginActivity.verifyCachedCredentials((String) this.second, (String) this.third, (String) this.fourth, "Server unavailable (HTTP " + apiResponse.raw().code() + ").");
                        return;
                    }
                    handler.post(new LoginErrorTask(loginActivity, LoginActivity.parseErrorTitle(apiResponse, "Invalid username or password."), 1));
                    return;
                } catch (IOException e) {
                    loginActivity.verifyCachedCredentials((String) this.second, (String) this.third, (String) this.fourth, "Can't reach the server.");
                    return;
                } catch (IllegalArgumentException e) {
                    handler.post(new LoginMessageTask(loginActivity, 4));
                    return;
                }
        }
    }
}
