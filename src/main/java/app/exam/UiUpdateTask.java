/*
 * Applies sync status to MainActivity's header on the UI thread. It sets the text built by
 * SyncStatusTask and picks an icon by pending count.
 */
package app.exam;

import com.qualenex.student.R;
import com.qualenex.student.ui.MainActivity;

/**
 * The constructor fixes the mode. MainActivity targets get mode 0 (status text and icon).
 */
public final class UiUpdateTask implements Runnable {
    public final MainActivity activity;
    public final int count;
    public final String payload;
    public final int mode;

    public UiUpdateTask(MainActivity mainActivity, String text, int count) {
        this.mode = 0;
        this.activity = mainActivity;
        this.payload = text;
        this.count = count;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.syncText.setText(this.payload);
                // Any positive count, even 1, shows the upload icon; 0 shows the done icon.
                activity.syncIcon.setImageResource(this.count > 0 ? R.drawable.ic_cloud_upload : R.drawable.ic_cloud_done);
                return;
        }
    }
}
