/*
 * Shows the confirmation dialog on the main thread once an attempt has been submitted. The title
 * depends on whether the submission came from time running out. The only button is Done, whose
 * DialogActionListener of kind 1 finishes the ExamActivity.
 */
package app.exam;

import app.style.StatusStyler;

import com.qualenex.student.R;
import com.qualenex.student.ui.ExamActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

// Main thread
public final class SubmitDoneRunnable implements Runnable {
    public final ExamActivity activity;
    public final boolean timeUp;

    @Override public final void run() {
        // No dialog is shown for an activity that is finishing or destroyed, because showing one
        // on a window that is gone would fail.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        // Making the dialog non-cancelable means Done is the only way out, so the screen is always
        // closed through its finish action.
        builder.setCancelable(false);
        builder.setIcon(StatusStyler.resolveDrawable(activity, R.drawable.ic_check_circle, R.color.success));
        builder.setTitle(timeUp ? "Time's up \u2014 exam submitted" : "Exam submitted 🎉");
        String message = "Your answers are saved on this phone and will be uploaded "
                + "automatically (right away if you're online, otherwise when the "
                + "connection returns).\n\nResults will appear in the Results tab once "
                + "declared.";
        builder.setMessage(message);
        builder.setPositiveButton("Done", new DialogActionListener(activity, 1));
        builder.show();
    }

    public SubmitDoneRunnable(ExamActivity examActivity, boolean timeUp) {
        activity = examActivity;
        this.timeUp = timeUp;
    }
}
