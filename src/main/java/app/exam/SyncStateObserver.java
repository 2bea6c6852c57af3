package app.exam;

import android.view.MenuItem;

import androidx.lifecycle.Observer;

import app.sync.SyncState;

import com.qualenex.student.R;
import com.qualenex.student.ui.MainActivity;
import com.google.android.material.navigation.NavigationBarView;

/**
 * Mode 1 expects a Boolean and only refreshes the status card. Any other mode expects a SyncState.
 * A mismatched payload throws ClassCastException. Mode 0 is the bottom navigation's listener.
 */
public final class SyncStateObserver implements NavigationBarView.OnItemSelectedListener, Observer {
    public final int mode;
    public final MainActivity activity;

    public SyncStateObserver(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The Exams tab shows the exam list and the Results tab the results list.
        activity.showFragment(item.getItemId() == R.id.nav_results ? new ResultsFragment() : new ExamListFragment());
        return true;
    }

    @Override
    public void onChanged(Object value) {
        switch (mode) {
            case 1:
                activity.updateStatusCard();
                return;
            default:
                SyncState syncState = (SyncState) value;
                activity.updateStatusCard();
                if (syncState.syncing) {
                    activity.syncText.setText("Syncing…");
                    activity.syncIcon.setImageResource(R.drawable.ic_sync);
                    // The guard keeps repeated "syncing" updates from restarting the spin
                    // animation.
                    if (!activity.spinAnimator.isStarted()) {
                        activity.spinAnimator.start();
                        return;
                    }
                    return;
                }
                // After cancelling, the view is eased back to rotation 0 over 200 ms, so it does
                // not stop at an arbitrary angle.
                if (activity.spinAnimator != null && activity.spinAnimator.isStarted()) {
                    activity.spinAnimator.cancel();
                    activity.spinnerView.animate().rotation(0.0f).setDuration(200).start();
                }
                // When syncing ends, the status text and pending count are recomputed off the UI
                // thread (mode 0).
                activity.executor.execute(new SyncStatusTask(activity, 0));
                return;
        }
    }
}
