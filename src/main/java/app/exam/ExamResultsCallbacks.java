/*
 * Gathers the results list's callbacks for ResultsFragment: binding each ResultRow, handling taps,
 * pull-to-refresh, the swipe layout's scroll check, and SyncState changes. A row with a declared
 * result shows pass or fail, percent, score and rank. Otherwise the attempt's status picks a
 * waiting-to-upload, rejected or pending look. A pull runs a BackgroundTask on the fragment's
 * executor. When an observed SyncState reports syncing as false, the fragment reloads its results,
 * so a completed refresh ends in a reload.
 */
package app.exam;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.TextFormatter;
import app.data.AttemptRecord;
import app.data.ResultRecord;
import app.data.ResultRow;
import app.session.TimeFormat;
import app.style.StatusStyler;
import app.sync.NetworkChecker;
import app.sync.SyncState;

import com.qualenex.student.R;
import com.qualenex.student.ui.ResultDetailActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

public final class ExamResultsCallbacks implements ItemBinder, ItemClickListener, SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback, Observer {
    public final ResultsFragment fragment;

    public ExamResultsCallbacks(ResultsFragment resultsFragment) {
        this.fragment = resultsFragment;
    }

    @Override
    public final void onRefresh() {
        // When offline the spinner is stopped at once, because no sync is started whose state
        // change would clear it.
        if (!NetworkChecker.isOnline(fragment.requireContext())) {
            Toast.makeText(fragment.requireContext(), "Offline — showing saved results.", Toast.LENGTH_SHORT).show();
            fragment.swipeRefresh.setRefreshing(false);
            return;
        }
        // The task gets the application context rather than the fragment's and runs on the
        // fragment's executor, off the main thread.
        fragment.executor.execute(new BackgroundTask(fragment.requireContext().getApplicationContext(), 1));
    }

    @Override
    public final void bindItem(RowViewHolder viewHolder, Object item) {
        ResultRow row = (ResultRow) item;
        viewHolder.titleView.setText(row.title);
        // Rows are recycled, so the status colour is reset before either branch; only the result
        // branch overrides it.
        int defaultColor = ContextCompat.getColor(fragment.requireContext(), R.color.text_secondary);
        viewHolder.statusView.setTextColor(defaultColor);
        ResultRecord resultRecord = row.result;
        if (resultRecord != null) {
            // Codes 1 and 4 are the passed and failed styles, fed to both TextFormatter and
            // StatusStyler so the tint, percent colour and label style match.
            int style = resultRecord.passed ? 1 : 4;
            // The percentage is rounded to a whole number, so 72.5 shows as "73%" because
            // Math.round rounds half up.
            String percentText = Math.round(resultRecord.percentage) + "%";
            Context context = viewHolder.itemView.getContext();
            viewHolder.containerView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, TextFormatter.backgroundFor(style))));
            viewHolder.iconView.setVisibility(View.GONE);
            viewHolder.detailView.setVisibility(View.VISIBLE);
            viewHolder.detailView.setText(percentText);
            viewHolder.detailView.setTextColor(ContextCompat.getColor(context, TextFormatter.textColorFor(style)));
            viewHolder.subtitleView.setText(resultRecord.passed ? "PASSED" : "NOT PASSED");
            StatusStyler.setTextStyle(viewHolder.subtitleView, style);
            // Rank values are formatted as integers in the default locale; score and totalMarks go
            // through formatNumber first.
            viewHolder.scoreView.setText(String.format(Locale.getDefault(), "Score %s / %s  •  Rank %d of %d", ExamListFragment.formatNumber(resultRecord.score), ExamListFragment.formatNumber(resultRecord.totalMarks), resultRecord.rank, resultRecord.rankTotal));
            viewHolder.statusView.setText("Declared " + TimeFormat.formatTimestamp(resultRecord.declaredAt) + "  ·  Tap to review answers");
            viewHolder.statusView.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.md_theme_primary));
            return;
        }
        AttemptRecord attemptRecord = row.attempt;
        // A missing attempt maps to the empty string, so the switch takes the pending branch
        // instead of failing on null. That branch checks attemptRecord again before reading
        // submittedAt.
        String status = attemptRecord == null ? "" : attemptRecord.status;
        // Any status other than SUBMITTED or REJECTED is shown as uploaded and waiting for
        // declaration.
        switch (status) {
            case "SUBMITTED":
                StatusStyler.setIcon(viewHolder, 2, R.drawable.ic_cloud_upload);
                viewHolder.subtitleView.setText("Waiting to upload");
                StatusStyler.setTextStyle(viewHolder.subtitleView, 2);
                viewHolder.scoreView.setText("Submitted " + TimeFormat.formatTimestamp(attemptRecord.submittedAt));
                viewHolder.statusView.setText("Saved on this phone. Uploads automatically when online.");
                return;
            case "REJECTED":
                StatusStyler.setIcon(viewHolder, 4, R.drawable.ic_error);
                viewHolder.subtitleView.setText("Not accepted");
                StatusStyler.setTextStyle(viewHolder.subtitleView, 4);
                viewHolder.scoreView.setText("Submitted " + TimeFormat.formatTimestamp(attemptRecord.submittedAt));
                viewHolder.statusView.setText(attemptRecord.rejectionReason);
                return;
            default:
                StatusStyler.setIcon(viewHolder, 3, R.drawable.ic_hourglass);
                viewHolder.subtitleView.setText("Result pending");
                StatusStyler.setTextStyle(viewHolder.subtitleView, 3);
                viewHolder.scoreView.setText(attemptRecord != null ? "Submitted " + TimeFormat.formatTimestamp(attemptRecord.submittedAt) : "");
                viewHolder.statusView.setText("Uploaded ✓  Waiting for result declaration.");
                return;
        }
    }

    @Override
    public final void onItemClick(Object item) {
        ResultRow row = (ResultRow) item;
        // Only rows with a declared result open the detail screen, passing the exam id as
        // "exam_id"; every other row gets an explanatory dialog.
        if (row.result != null) {
            fragment.startActivity(new Intent(fragment.requireContext(), ResultDetailActivity.class).putExtra("exam_id", row.examId));
            return;
        }
        AttemptRecord attempt = row.attempt;
        boolean rejected = attempt != null && "REJECTED".equals(attempt.status);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext());
        // The icon and its tint follow the same rejected-or-pending split as the message below.
        Drawable icon = StatusStyler.resolveDrawable(fragment.requireContext(), rejected ? R.drawable.ic_error : R.drawable.ic_hourglass, rejected ? R.color.error : R.color.md_theme_primary);
        builder.setIcon(icon);
        builder.setTitle(row.title);
        // For a rejection, the server's rejectionReason is placed between a fixed lead-in and a
        // closing line.
        builder.setMessage(rejected
                ? TextFormatter.appendText(new StringBuilder("The server did not accept this submission:\n\n"), row.attempt.rejectionReason, "\n\nPlease contact your exam administrator.")
                : "Your result will appear here after it is declared.");
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    @Override
    public final boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        // Direction -1 asks whether the list can still scroll toward its top. While it can, a
        // downward drag scrolls the list instead of starting a refresh.
        return fragment.recyclerView.canScrollVertically(-1);
    }

    @Override
    public void onChanged(Object value) {
        SyncState syncState = (SyncState) value;
        // The spinner mirrors the sync flag, so syncs started elsewhere also show it here.
        fragment.swipeRefresh.setRefreshing(syncState.syncing);
        if (!syncState.syncing) {
            // Every update with syncing false reloads the list, picking up whatever the finished
            // sync changed.
            fragment.loadResults();
        }
    }
}
