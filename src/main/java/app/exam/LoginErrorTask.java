/*
 * Runnable posted to the login screen's handler that shows an error message and turns the busy
 * state off.
 */
package app.exam;

import com.qualenex.student.ui.LoginActivity;

/**
 * Shows a login error message on the login screen.
 */
public final class LoginErrorTask implements Runnable {
    public final int kind;
    public final LoginActivity activity;
    public final String err;

    public LoginErrorTask(LoginActivity activity, String err, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.err = err;
    }

    @Override
    public final void run() {
        // Kind 0 adds a note that first sign-in needs internet; kind 1 and any other kind show the
        // text unchanged, which is how LoginTask shows the inactive-subscription message it posts
        // with kind 2.
        switch (this.kind) {
            case 0:
                this.activity.setBusy(this.err + "\nThe first sign-in on this phone needs internet.", false);
                return;
            case 1:
                this.activity.setBusy(this.err, false);
                return;
            default:
                this.activity.setBusy(this.err, false);
                return;
        }
    }
}
