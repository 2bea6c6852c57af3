package app.ui.tasks;

import android.graphics.drawable.Drawable;

import app.exam.DialogActionListener;
import app.style.StatusStyler;
import com.qualenex.student.R;
import com.qualenex.student.ui.MainActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Work on the main screen picked by kind; value is the number that kind shows.
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int value;

    public UiTask(MainActivity activity, int value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        // kind 1, the only action, shows the sign-out dialog; other kinds do nothing
        switch (this.kind) {
            case 1:
                // The count can arrive after the user has left the screen, behind a sync on the
                // same executor. A dialog on a finishing or destroyed activity would fail, so
                // nothing is shown.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // value counts submissions not yet uploaded; zero or less gives the short prompt,
                // while 3 gives "3 submission(s) haven't been uploaded yet...".
                String message = value > 0 ? value + " submission(s) haven't been uploaded yet. They stay safely on this phone and will upload the next time you sign in with internet. Sign out anyway?" : "Sign out of this phone?";
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                Drawable icon = StatusStyler.resolveDrawable(activity, R.drawable.ic_info_24, R.color.warning);
                builder.setIcon(icon);
                builder.setTitle("Sign out");
                builder.setMessage(message);
                builder.setPositiveButton("Sign out", new DialogActionListener(activity, 4));
                builder.setNegativeButton("Cancel", null);
                builder.show();
                return;
        }
    }
}
