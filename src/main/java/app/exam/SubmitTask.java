/*
 * Finishes an attempt off the main thread. It stores the final elapsed time and finish time,
 * requests a sync, and posts SubmitDoneRunnable to show the confirmation.
 */
package app.exam;

import app.sync.SyncManager;

import com.qualenex.student.ui.ExamActivity;

public final class SubmitTask implements Runnable {
    public final ExamActivity activity;
    public final String clientId;
    public final long elapsedMs;
    public final long finishedAt;
    public final boolean timeUp;

    @Override public final void run() {
        // The attempt is finished in the database before the sync is requested, so the sync that
        // follows has the submission to send.
        activity.database.finishAttempt(clientId, elapsedMs, finishedAt);
        // Request a sync so the submission gets uploaded.
        SyncManager.requestSync(activity.getApplicationContext(), true);
        // The dialog is posted only after both steps above have run.
        activity.handler.post(new SubmitDoneRunnable(activity, timeUp));
    }

    public SubmitTask(ExamActivity activity, String clientId, long elapsedMs, long finishedAt, boolean timeUp) {
        this.activity = activity;
        this.clientId = clientId;
        this.elapsedMs = elapsedMs;
        this.finishedAt = finishedAt;
        this.timeUp = timeUp;
    }
}
