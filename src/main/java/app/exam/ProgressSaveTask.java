/*
 * Saves the running attempt's elapsed time, last tick time and current question index to its
 * attempts row. The update matches both the client id and the status IN_PROGRESS, so once an
 * attempt has a different status these saves no longer change it.
 */
package app.exam;

import android.content.ContentValues;

import com.qualenex.student.ui.ExamActivity;

public final class ProgressSaveTask implements Runnable {
    public final ExamActivity activity;
    public final String clientId;
    public final long elapsedMs;
    public final long lastTickAt;
    public final int currentIndex;

    @Override public final void run() {
        ContentValues values = new ContentValues();
        values.put("elapsed_ms", elapsedMs);
        values.put("last_tick_at", lastTickAt);
        values.put("current_index", currentIndex);
        // The number of updated rows is ignored, so a save that matches no row (for example, after
        // the attempt is finished) silently does nothing.
        activity.database.helper.getWritableDatabase().update(
                "attempts", values, "client_id=? AND status=?",
                new String[] { clientId, "IN_PROGRESS" });
    }

    public ProgressSaveTask(ExamActivity activity, String clientId, long elapsedMs, long lastTickAt, int currentIndex) {
        this.activity = activity;
        this.clientId = clientId;
        this.elapsedMs = elapsedMs;
        this.lastTickAt = lastTickAt;
        this.currentIndex = currentIndex;
    }
}
