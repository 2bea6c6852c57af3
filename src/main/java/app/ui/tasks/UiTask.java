package app.ui.tasks;

import android.graphics.drawable.Drawable;

import app.exam.DialogActionListener;
import app.style.StatusStyler;
import com.qualenex.student.R;
import com.qualenex.student.ui.MainActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The meaning of target and value depends on kind, so the caller must pass a target of the type
 * that kind casts to, or run throws ClassCastException.
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public UiTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // kind 1, the only action, shows the sign-out dialog; other kinds do nothing
        switch (this.kind) {
            case 1:
                MainActivity mainActivity = (MainActivity) target;
                // The count can arrive after the user has left the screen, behind a sync on the
                // same executor. A dialog on a finishing or destroyed activity would fail, so
                // nothing is shown.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) return;
                // value counts submissions not yet uploaded; zero or less gives the short prompt,
                // while 3 gives "3 submission(s) haven't been uploaded yet...".
                String message = value > 0 ? value + " submission(s) haven't been uploaded yet. They stay safely on this phone and will upload the next time you sign in with internet. Sign out anyway?" : "Sign out of this phone?";
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity);
                Drawable icon = StatusStyler.resolveDrawable(mainActivity, R.drawable.ic_info_24, R.color.warning);
                builder.setIcon(icon);
                builder.setTitle("Sign out");
                builder.setMessage(message);
                builder.setPositiveButton("Sign out", new DialogActionListener(mainActivity, 4));
                builder.setNegativeButton("Cancel", null);
                builder.show();
                return;
        }
    }
}
