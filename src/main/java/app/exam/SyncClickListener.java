/*
 * Handles taps on MainActivity's sync controls, with the action chosen by the mode fixed at
 * construction. Mode 0 starts a manual sync only when online, and otherwise explains that sync
 * will run later. Mode 1 runs SyncStatusTask mode 1 to refresh the pending count. Any other mode
 * opens the login screen with the reauth extra when the needs_reauth preference is set, and
 * otherwise does nothing.
 */
package app.exam;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.sync.NetworkChecker;

import com.qualenex.student.ui.LoginActivity;
import com.qualenex.student.ui.MainActivity;

public final class SyncClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public SyncClickListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                if (!NetworkChecker.isOnline(activity)) {
                    Toast.makeText(activity, "You're offline. Sync will run automatically when connected.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The sync runs on the background executor through SyncStatusTask mode 2, which
                // calls SyncManager.syncNow.
                activity.executor.execute(new SyncStatusTask(activity, 2));
                return;
            case 1:
                activity.executor.execute(new SyncStatusTask(activity, 1));
                return;
            default:
                // The preference defaults to false, so with no stored flag the tap does nothing.
                if (activity.session.prefs.getBoolean("needs_reauth", false)) {
                    Intent intent = new Intent(activity, LoginActivity.class).putExtra("reauth", true);
                    activity.startActivity(intent);
                    return;
                }
                return;
        }
    }
}
