/*
 * Runnable posted to the login screen's handler that shows a fixed status message or moves on to
 * the main screen.
 */
package app.exam;

import com.qualenex.student.ui.LoginActivity;

/**
 * Shows a fixed login status message, or opens the main screen.
 */
public final class LoginMessageTask implements Runnable {
    public final int kind;
    public final LoginActivity activity;

    public LoginMessageTask(LoginActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // LoginTask posts 1 on HTTP 429, 2 before the first sync, 3 once sync is scheduled, and 4
        // for a bad server URL, which falls to the default branch. Only kind 2 leaves the screen
        // busy.
        switch (this.kind) {
            case 0:
                activity.setBusy("Invalid username or password.", false);
                return;
            case 1:
                activity.setBusy("Too many attempts. Wait a minute and try again.", false);
                return;
            case 2:
                activity.setBusy("Downloading your exams\u2026", true);
                return;
            case 3:
                activity.openMain();
                return;
            default:
                activity.setBusy("Invalid server URL.", false);
                return;
        }
    }
}
