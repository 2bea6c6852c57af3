package app.exam;

import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ResultRecord;
import app.session.TimeFormat;

import com.qualenex.student.R;
import com.qualenex.student.ui.ResultDetailActivity;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.List;

/**
 * Sets view text, starts an animator and refreshes the adapter, so it must run on the UI thread.
 */
public final class ShowResultTask implements Runnable {

    public final List answers;
    public final TextView statusView;
    public final TextView titleView;
    public final ResultDetailActivity activity;
    public final RecyclerView recyclerView;
    public final TextView scoreView;
    public final TextView percentView;
    public final CircularProgressIndicator progressView;
    public final TextView dateView;
    public final ResultRecord result;
    public final ResultsAdapter adapter;

    public ShowResultTask(ResultDetailActivity resultDetailActivity, TextView textView, ResultRecord resultRecord, TextView textView2, TextView textView3, CircularProgressIndicator circularProgressIndicator, TextView textView4, TextView textView5, ResultsAdapter resultsAdapter, List list, RecyclerView recyclerView) {
        this.activity = resultDetailActivity;
        this.titleView = textView;
        this.result = resultRecord;
        this.scoreView = textView2;
        this.statusView = textView3;
        this.progressView = circularProgressIndicator;
        this.percentView = textView4;
        this.dateView = textView5;
        this.adapter = resultsAdapter;
        this.answers = list;
        this.recyclerView = recyclerView;
    }

    @Override
    public final void run() {
        ResultDetailActivity resultDetailActivity = this.activity;
        ResultRecord resultRecord = this.result;
        this.titleView.setText(resultRecord.title);
        this.scoreView.setText(ExamListFragment.formatNumber(resultRecord.score) + " / " + ExamListFragment.formatNumber(resultRecord.totalMarks) + " marks");
        // The passed flag alone selects both the label and its colour.
        this.statusView.setText(resultRecord.passed ? "\uD83C\uDF89  PASSED" : "NOT PASSED");
        this.statusView.setTextColor(ContextCompat.getColor(resultDetailActivity, resultRecord.passed ? R.color.success : R.color.error));
        float f = (float) resultRecord.percentage;
        // Clamped for the animation target only: 104.5 animates to 100 and -3 to 0.
        float fMax = Math.max(0.0f, Math.min(100.0f, f));
        // Counts up from 0 over 1100 ms after a 150 ms delay, slowing toward the end.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, fMax);
        animator.setDuration(1100L);
        animator.setStartDelay(150L);
        animator.setInterpolator(new DecelerateInterpolator(1.6f));
        animator.addUpdateListener(new ScoreAnimatorUpdateListener(this.progressView, this.percentView));
        // The end listener gets the unclamped value, so the final text can read outside 0–100
        // while the ring stops at the clamped value.
        animator.addListener(new ScoreEndListener(this.percentView, f));
        animator.start();
        // Each call passes a view id, icon, colour, value text and label. Rank is shown as
        // "rank/rankTotal", for example "4/57".
        resultDetailActivity.optionStat(R.id.statRank, R.drawable.ic_leaderboard, R.color.warning, resultRecord.rank + "/" + resultRecord.rankTotal, "Rank");
        resultDetailActivity.optionStat(R.id.statCorrect, R.drawable.ic_check_circle, R.color.success, String.valueOf(resultRecord.correctCount), "Correct");
        resultDetailActivity.optionStat(R.id.statWrong, R.drawable.ic_wrong, R.color.error, String.valueOf(resultRecord.wrongCount), "Wrong");
        resultDetailActivity.optionStat(R.id.statSkipped, R.drawable.ic_skip, R.color.text_primary, String.valueOf(resultRecord.skippedCount), "Skipped");
        this.dateView.setText("Submitted " + TimeFormat.formatTimestamp(resultRecord.submittedAt) + "  ·  Declared " + TimeFormat.formatTimestamp(resultRecord.declaredAt));
        List list = this.answers;
        ResultsAdapter resultsAdapter = this.adapter;
        // The list is replaced rather than merged, so reopening the screen never duplicates rows.
        resultsAdapter.items.clear();
        resultsAdapter.items.addAll(list);
        resultsAdapter.notifyDataSetChanged();
        // Scheduled after the data change so the item entry animation plays over the new rows.
        this.recyclerView.scheduleLayoutAnimation();
    }
}
