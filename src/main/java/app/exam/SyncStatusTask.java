/*
 * Runs sync-related work for MainActivity on the background executor, with the mode choosing one
 * of three jobs. Mode 0 builds the status line from the last-sync time and the pending count, then
 * posts it with a UiUpdateTask. Mode 1 posts the pending count through a UiTask. Any other mode
 * calls SyncManager.syncNow directly.
 */
package app.exam;

import app.common.TextFormatter;
import app.data.ExamDatabase;
import app.session.TimeFormat;
import app.sync.SyncManager;
import app.ui.tasks.UiTask;

import com.qualenex.student.ui.MainActivity;

// Tasks used with the background executor.

public final class SyncStatusTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public SyncStatusTask(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                int countPending = ExamDatabase.getInstance(activity).countPending(activity.session.getStudentId());
                // The last-sync time is stored under a per-student key, so each student sees only
                // their own time.
                String key = "last_sync_" + activity.session.getStudentId();
                long lastSync = activity.session.prefs.getLong(key, 0);
                StringBuilder sb = new StringBuilder();
                String syncedText;
                // A missing key reads as 0, which counts as never synced.
                if (lastSync <= 0) {
                    syncedText = "Not synced yet";
                } else {
                    syncedText = "Synced " + TimeFormat.timeAgo(lastSync);
                }
                sb.append(syncedText);
                // The upload suffix is added only when at least one item is pending; with none,
                // the line is just the synced text.
                sb.append(countPending > 0 ? TextFormatter.countText(countPending, " · ", " waiting to upload") : "");
                // Views are updated only through the posted task, because this code runs off the
                // main thread.
                activity.runOnUiThread(new UiUpdateTask(activity, sb.toString(), countPending));
                return;
            case 1:
                int pending = ExamDatabase.getInstance(activity).countPending(activity.session.getStudentId());
                activity.runOnUiThread(new UiTask(activity, pending, 1));
                return;
            default:
                SyncManager.syncNow(activity);
                return;
        }
    }
}
