package app.exam;

import androidx.activity.OnBackPressedCallback;

import com.qualenex.student.ui.ExamActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The exam screen's back handler. Mode 0: the owner is an ExamActivity, enabled true; back shows
 * the leave dialog.
 */
public final class ExamBackCallback extends OnBackPressedCallback {
    public final CopyOnWriteArrayList listeners;
    public ExamActivity owner;
    public int mode;
    public boolean enabled;


    public ExamBackCallback(boolean enabled) {
        super(enabled);
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList();
    }

    public ExamBackCallback(ExamActivity examActivity) {
        this(true);
        this.mode = 0;
        this.owner = examActivity;
    }

    @Override
    public final void handleOnBackPressed() {
        owner.showLeaveDialog();
    }
}
