/*
 * Handles dialog button presses, picking the action from kind and casting owner to the activity
 * that action needs. Kind 0 submits the attempt, passing false. Kinds 1 and 2 finish the
 * ExamActivity. Kind 3 reopens its submit dialog. Any other kind logs the student out of
 * MainActivity.
 */
package app.exam;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.WorkManager;

import com.qualenex.student.ui.ExamActivity;
import com.qualenex.student.ui.LoginActivity;
import com.qualenex.student.ui.MainActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AppCompatActivity owner;

    /**
     * The which argument is never read, so every button that uses a given listener does the same
     * thing.
     */
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                ((ExamActivity) owner).submitAttempt(false);
                return;
            }
            case 1: {
                ((ExamActivity) owner).finish();
                return;
            }
            case 2: {
                ((ExamActivity) owner).finish();
                return;
            }
            case 3: {
                ((ExamActivity) owner).showSubmitDialog();
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) owner;
                // Both named sync jobs are cancelled before the session keys are removed.
                WorkManager.getInstance(mainActivity).cancelUniqueWork("sync-periodic");
                WorkManager.getInstance(mainActivity).cancelUniqueWork("sync-now");
                // Clear the stored session, then return to login.
                mainActivity.session.prefs.edit().remove("student_id").remove("username")
                        .remove("full_name").remove("institute_code").remove("institute_name").remove("token")
                        .remove("needs_reauth").apply();
                mainActivity.startActivity(new Intent(mainActivity, LoginActivity.class));
                // Finishing MainActivity takes it off the back stack, so Back from login cannot
                // return to the signed-out screen.
                mainActivity.finish();
                return;
            }
        }
    }

    public DialogActionListener(AppCompatActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
