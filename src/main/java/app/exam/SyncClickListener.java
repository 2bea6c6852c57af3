package app.exam;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.sync.NetworkChecker;

import com.qualenex.student.ui.LoginActivity;
import com.qualenex.student.ui.MainActivity;

public final class SyncClickListener implements View.OnClickListener {
    /**
     * Mode 0 is a manual sync and mode 1 re-reads the pending count. Any other value only acts
     * when re-authentication is flagged.
     */
    public final int mode;
    public final MainActivity activity;

    public SyncClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.mode;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                // Checked before scheduling, so an offline tap only shows a toast. Nothing is
                // queued, and sync is left to run when connectivity returns.
                if (!NetworkChecker.isOnline(mainActivity)) {
                    Toast.makeText(mainActivity, "You're offline. Sync will run automatically when connected.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Mode 2 falls into SyncStatusTask's default branch, which calls syncNow off the
                // UI thread.
                SyncStatusTask syncStatusTask = new SyncStatusTask(mainActivity, 2);
                mainActivity.executor.execute(syncStatusTask);
                return;
            case 1:
                SyncStatusTask syncStatusTask2 = new SyncStatusTask(mainActivity, 1);
                mainActivity.executor.execute(syncStatusTask2);
                return;
            default:
                // The flag defaults to false. Only when it is set does the tap open the login
                // screen with the reauth extra. Otherwise the tap does nothing.
                if (mainActivity.session.prefs.getBoolean("needs_reauth", false)) {
                    Intent intent = new Intent(mainActivity, LoginActivity.class).putExtra("reauth", true);
                    mainActivity.startActivity(intent);
                    return;
                }
                return;
        }
    }
}
